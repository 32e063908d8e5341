// Stand-in host's user property sets (for OpenSymphony's PropertySet of a Jira, Confluence or Bamboo user): per-user
// boolean and string properties, kept apart from the users' Crowd attributes as the products do.
package host.common;

import com.opensymphony.module.propertyset.PropertySet;
import org.springframework.stereotype.Component;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class HostUserProperties {

    private final Map<String, Map<String, Object>> properties = new ConcurrentHashMap<>();

    /** The property set of the user of that name. */
    public PropertySet get(String userName) {
        Map<String, Object> values = properties.computeIfAbsent(userName.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());
        return new PropertySet() {
            @Override
            public boolean getBoolean(String key) {
                return Boolean.TRUE.equals(values.get(key));
            }

            @Override
            public void setBoolean(String key, boolean value) {
                values.put(key, value);
            }

            @Override
            public String getString(String key) {
                Object value = values.get(key);
                return value instanceof String ? (String) value : null;
            }

            @Override
            public void setString(String key, String value) {
                values.put(key, value);
            }
        };
    }
}
