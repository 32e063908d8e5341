// Stand-in for Atlassian Bitbucket's HttpAuthenticationSuccessContext: the request, response and user of a login.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface HttpAuthenticationSuccessContext {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    ApplicationUser getUser();
}
