// Stand-in for Atlassian's JiraAuthenticationContext: the user of the current request.
package com.atlassian.jira.security;

public interface JiraAuthenticationContext {
    boolean isLoggedInUser();
}
