// Stand-in for Atlassian's Jira LoginStore: records login attempts.
package com.atlassian.jira.security.login;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.user.ApplicationUser;

public interface LoginStore {
    LoginInfo recordLoginAttempt(ApplicationUser user, boolean authenticated);
}
