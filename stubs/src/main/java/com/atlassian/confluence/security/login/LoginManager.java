// Stand-in for Atlassian's Confluence LoginManager: told of each successful login.
package com.atlassian.confluence.security.login;

import jakarta.servlet.http.HttpServletRequest;

public interface LoginManager {

    void onSuccessfulLoginAttempt(String userName, HttpServletRequest request);
}
