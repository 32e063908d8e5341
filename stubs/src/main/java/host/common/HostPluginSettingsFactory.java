// Stand-in host's plugin settings (for Atlassian SAL's PluginSettingsFactory): one in-memory map, shared by every
// caller of createGlobalSettings().
package host.common;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class HostPluginSettingsFactory implements PluginSettingsFactory {

    private final Map<String, Object> settings = new ConcurrentHashMap<>();

    private final PluginSettings globalSettings = new PluginSettings() {
        @Override
        public Object get(String key) {
            return settings.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            return value == null ? settings.remove(key) : settings.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return settings.remove(key);
        }
    };

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
