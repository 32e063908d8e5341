// Stand-in for Atlassian Seraph's RememberMeService: gives a logged-in user the remember-me cookie.
package com.atlassian.seraph.service.rememberme;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface RememberMeService {

    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String authenticatedUsername);
}
