// Stand-in for Atlassian's SAL PluginSettings: a persistent key-value store.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
