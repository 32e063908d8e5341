// Stand-in host's plugin accessor (for Atlassian's PluginAccessor): the only plugin installed and enabled is this one.
package host.common;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import org.springframework.stereotype.Component;


@Component
public class HostPluginAccessor implements PluginAccessor {


    @Override
    public boolean isPluginEnabled(String key) {
        return HostPlugin.installed().getKey().equals(key);
    }

    @Override
    public Plugin getPlugin(String key) {
        return isPluginEnabled(key) ? HostPlugin.installed() : null;
    }
}
