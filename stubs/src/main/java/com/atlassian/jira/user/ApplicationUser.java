// Stand-in for Atlassian's Jira ApplicationUser: a Jira user (a Principal, as the plugin hands it on as one).
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import java.security.Principal;

public interface ApplicationUser extends Principal {
    /** The user name, as Jira spells it in its user directory. */
    String getUsername();

    boolean isActive();

    User getDirectoryUser();
}
