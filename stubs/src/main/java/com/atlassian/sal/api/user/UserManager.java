// Stand-in for Atlassian's SAL UserManager: the user of a request and the user's rights.
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {

    UserProfile getRemoteUser(HttpServletRequest request);

    /** The user of that name, or null. */
    UserProfile getUserProfile(String username);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);

    boolean isUserInGroup(UserKey userKey, String group);
}
