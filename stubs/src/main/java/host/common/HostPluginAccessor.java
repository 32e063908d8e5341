// Stand-in host's plugin accessor (for Atlassian's PluginAccessor): the only plugin installed and enabled is this one.
package host.common;

import com.atlassian.plugin.PluginAccessor;
import org.springframework.stereotype.Component;

import java.util.Set;

@Component
public class HostPluginAccessor implements PluginAccessor {

    private static final Set<String> ENABLED_PLUGINS = Set.of("com.priritor.atlasplugins.samlsso");

    @Override
    public boolean isPluginEnabled(String key) {
        return ENABLED_PLUGINS.contains(key);
    }
}
