// Stand-in for Atlassian Bitbucket's RememberMeService.
package com.atlassian.bitbucket.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface RememberMeService {

    void createCookie(HttpServletRequest request, HttpServletResponse response);
}
