// Stand-in for Atlassian's Jira ApplicationUsers: conversions between Jira users and directory (Crowd) users.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static User toDirectoryUser(ApplicationUser user) {
        return user == null ? null : user.getDirectoryUser();
    }
}
