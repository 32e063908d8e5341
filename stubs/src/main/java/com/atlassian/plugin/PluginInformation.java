// Stand-in for Atlassian's plugin framework PluginInformation: the plugin-info of a plugin's descriptor.
package com.atlassian.plugin;

public class PluginInformation {

    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
