// Stand-in for Atlassian's Jira ApplicationRoleManager: the application roles of users.
package com.atlassian.jira.application;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<ApplicationRole> getRolesForUser(ApplicationUser user);
}
