// Stand-in for Atlassian's SAL UserProfile: a user as SAL shows it.
package com.atlassian.sal.api.user;

public interface UserProfile {

    String getUsername();

    UserKey getUserKey();
}
