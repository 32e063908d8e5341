// Stand-in for Atlassian's Jira ExtendedPreferences: a user's stored preferences.
package com.atlassian.jira.user.preferences;

import com.atlassian.core.AtlassianCoreException;

public interface ExtendedPreferences {
    boolean getBoolean(String key);

    void setBoolean(String key, boolean value) throws AtlassianCoreException;
}
