// Stand-in for Atlassian Seraph's Authenticator: logs users in and out of the host's HTTP session.
package com.atlassian.seraph.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface Authenticator {

    boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException;
}
