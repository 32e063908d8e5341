// Stand-in for Atlassian's SAL AuthenticationController: decides whether a principal may log in.
package com.atlassian.sal.api.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

public interface AuthenticationController {

    boolean canLogin(Principal principal, HttpServletRequest request);
}
