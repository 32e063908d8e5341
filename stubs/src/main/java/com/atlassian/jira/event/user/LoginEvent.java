// Stand-in for Atlassian's Jira LoginEvent: published when a user has logged in.
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

public class LoginEvent {
    private final ApplicationUser user;

    public LoginEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
