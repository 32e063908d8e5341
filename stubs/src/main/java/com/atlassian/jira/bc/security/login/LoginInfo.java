// Stand-in for Atlassian's Jira LoginInfo: a user's login statistics.
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {
    Long getLoginCount();
}
