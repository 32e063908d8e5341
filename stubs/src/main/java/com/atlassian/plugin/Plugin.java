// Stand-in for Atlassian's plugin framework Plugin: an installed plugin, known by its key.
package com.atlassian.plugin;

public interface Plugin {

    String getKey();

    PluginInformation getPluginInformation();
}
