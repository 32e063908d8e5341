// Stand-in for Atlassian Crowd's embedded User: a user of a directory, as the host's Crowd service sees it.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal, Comparable<User> {

    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}
