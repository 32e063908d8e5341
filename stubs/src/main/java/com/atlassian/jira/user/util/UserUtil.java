// Stand-in for Atlassian's Jira UserUtil: administrators and group memberships of Jira users.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.SortedSet;

public interface UserUtil {
    Collection<ApplicationUser> getJiraAdministrators();

    Collection<ApplicationUser> getJiraSystemAdministrators();

    SortedSet<String> getGroupNamesForUser(String userName);

    void addUserToGroup(Group group, ApplicationUser userToAdd) throws PermissionException, AddException;

    void removeUserFromGroup(Group group, ApplicationUser userToRemove) throws PermissionException, RemoveException;
}
