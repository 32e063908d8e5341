// Stand-in for Atlassian's Jira LoginService: login statistics by user name.
package com.atlassian.jira.bc.security.login;

public interface LoginService {
    LoginInfo getLoginInfo(String userName);
}
