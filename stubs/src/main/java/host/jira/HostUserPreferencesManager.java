// Stand-in for Jira's UserPreferencesManager and UserPropertyManager: each user's extended preferences and user
// properties are the user's property set of the shared HostUserProperties.
package host.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.opensymphony.module.propertyset.PropertySet;
import host.common.HostUserProperties;
import org.springframework.stereotype.Component;

@Component
public class HostUserPreferencesManager implements UserPreferencesManager, UserPropertyManager {

    private final HostUserProperties userProperties;

    public HostUserPreferencesManager(HostUserProperties userProperties) {
        this.userProperties = userProperties;
    }

    @Override
    public PropertySet getPropertySet(ApplicationUser user) {
        return userProperties.get(user.getUsername());
    }

    @Override
    public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        PropertySet properties = getPropertySet(user);
        return new ExtendedPreferences() {
            @Override
            public boolean getBoolean(String key) {
                return properties.getBoolean(key);
            }

            @Override
            public void setBoolean(String key, boolean value) {
                properties.setBoolean(key, value);
            }
        };
    }
}
