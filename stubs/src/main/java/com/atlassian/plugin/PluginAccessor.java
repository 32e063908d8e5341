// Stand-in for Atlassian's plugin framework PluginAccessor: which plugins are installed and enabled.
package com.atlassian.plugin;

public interface PluginAccessor {

    boolean isPluginEnabled(String key);

    Plugin getPlugin(String key);
}
