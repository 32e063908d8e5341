// Stand-in for Atlassian Bitbucket's HttpAuthenticationContext: the request (and response) being authenticated.
package com.atlassian.bitbucket.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface HttpAuthenticationContext {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
