/*
 * Component that checks, while it is being constructed, whether any of a fixed list of plugin keys
 * is enabled. If one is, construction fails with DontInstallUserSyncTwiceException naming that
 * key. As a result, this component only comes up when none of those plugins is active.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.configuration.DontInstallUserSyncTwiceException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.List;

@Named("UserSyncNotInstalledVerifier")
public class UserSyncNotInstalledVerifier {

    private static final List<String> SAML_PLUGIN_KEYS = Arrays.asList(
            "de.priritor.usersync.confluence",
            "de.priritor.usersync.jira",
            "de.priritor.usersync.bitbucket",
            "de.priritor.usersync.bamboo",
            "de.priritor.usersync.fecru",
            "de.priritor.albauth.jira",
            "de.priritor.albauth.confluence");

    @Inject
    public UserSyncNotInstalledVerifier(@ComponentImport PluginAccessor pluginAccessor) {
        // Keys are checked in list order, so only the first enabled key is reported.
        for (String pluginKey : SAML_PLUGIN_KEYS) {
            if (pluginAccessor.isPluginEnabled(pluginKey)) {
                throw new DontInstallUserSyncTwiceException(pluginKey);
            }
        }

    }
}
