// Stand-in for Atlassian's Confluence UserDetailsManager: the details of a user's profile (phone, position, ...).
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface UserDetailsManager {
    String getStringProperty(User user, String key);

    void setStringProperty(User user, String key, String value);
}
