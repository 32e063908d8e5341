/*
 * Adds Confluence-specific defaults to plugin configuration around the shared defaults. For
 * ConfigurationData, each of three string fields that is null or only whitespace gets a fixed
 * value, and then the base class adds its own. For IdpConfiguration, the base defaults come first,
 * and then the groups for new users are set to Confluence's global default user group.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceConfigurationDefaultSetter extends ConfigurationDefaultSetter {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceConfigurationDefaultSetter.class);
    /**
     * Global settings captured in the constructor and read for the default user group.
     */
    private final Settings confluenceSettings;

    public ConfluenceConfigurationDefaultSetter(SettingsManager settingsManager) {
        super();
        confluenceSettings = settingsManager.getGlobalSettings();
    }

    @Override
    public void addDefaults(ConfigurationData configurationData) {
        // Blank counts as unset: a value of only spaces is replaced just like null.
        if (configurationData.nonSsoDestinations == null || configurationData.nonSsoDestinations.trim().isEmpty()) {
            logger.info("Setting nonSsoDestinations to default {}", "%2Fplugins%2Fservlet%2Fapplinks,applicationlinks");
            configurationData.nonSsoDestinations = "%2Fplugins%2Fservlet%2Fapplinks,applicationlinks";
        }
        if (configurationData.nonSsoUserAgents == null || configurationData.nonSsoUserAgents.trim().isEmpty()) {
            logger.info("Setting nonSsoUserAgents to default {}", "Jakarta Commons-HttpClient");
            configurationData.nonSsoUserAgents = "Jakarta Commons-HttpClient";
        }
        if (configurationData.enforceSsoDestinations == null || configurationData.enforceSsoDestinations.trim().isEmpty()) {
            // The default here is the empty string, so both null and whitespace-only values become
            // empty.
            logger.info("Setting enforceSsoDestinations to default {}", "");
            configurationData.enforceSsoDestinations = "";
        }
        // Runs after the Confluence defaults, so the base class sees these fields already filled.
        super.addDefaults(configurationData);
    }

    @Override
    public void addDefaults(IdpConfiguration idpConfig) {
        super.addDefaults(idpConfig);
        // Set unconditionally, so any existing groups value, including one set by the base
        // defaults, is replaced.
        idpConfig.setGroupsForNewUsers(confluenceSettings.getDefaultUsersGroup());
    }

}
