// Stand-in host's user property sets (for OpenSymphony's PropertySet of a Confluence or Bamboo user): per-user
// boolean properties, kept apart from the users' Crowd attributes as the products do.
package host.common;

import com.opensymphony.module.propertyset.PropertySet;
import org.springframework.stereotype.Component;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class HostUserProperties {

    private final Map<String, Map<String, Boolean>> properties = new ConcurrentHashMap<>();

    /** The property set of the user of that name. */
    public PropertySet get(String userName) {
        Map<String, Boolean> values = properties.computeIfAbsent(userName.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());
        return new PropertySet() {
            @Override
            public boolean getBoolean(String key) {
                return values.getOrDefault(key, false);
            }

            @Override
            public void setBoolean(String key, boolean value) {
                values.put(key, value);
            }
        };
    }
}
