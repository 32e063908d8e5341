// Stand-in for Atlassian's SAL PluginSettingsFactory: hands out the host's settings stores.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
