// Stand-in for Atlassian's Jira UserManager (com.atlassian.jira.user.util, not SAL's): Jira's users.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String userName);

    boolean canUpdateUser(ApplicationUser user);

    boolean canUpdateGroupMembershipForUser(ApplicationUser user);
}
