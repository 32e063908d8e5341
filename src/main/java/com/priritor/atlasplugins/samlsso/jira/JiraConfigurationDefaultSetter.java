/*
 * Fills in Jira's default SSO and non-SSO URL patterns on new configurations and migrates one
 * outdated application-links pattern on every configuration, then defers to the shared
 * ConfigurationDefaultSetter. Both default lists come from the comma-separated strings in
 * JiraDefaults, which the two getters also return.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the Jira-specific default values for the plugin configuration.
 */
@JiraComponent("configurationDefaultSetter")
public class JiraConfigurationDefaultSetter extends ConfigurationDefaultSetter {
    private static final Logger logger = LoggerFactory.getLogger(JiraConfigurationDefaultSetter.class);

    /**
     * Removed below only on an exact string match; NEW_APPLINKS_NONSSO_DESTINATION is the same
     * pattern with a leading .* added.
     */
    public static final String OLD_APPLINKS_NONSSO_DESTINATION = "/plugins/servlet/applinks.*";
    public static final String NEW_APPLINKS_NONSSO_DESTINATION = ".*/plugins/servlet/applinks.*";

    @Inject
    public JiraConfigurationDefaultSetter(@JiraImport ApplicationProperties applicationProperties, DirectoryAdapter directoryAdapter, JiraServiceDeskDetector jiraServiceDeskDetector) {
        super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
    }

    /**
     * Sets the defaults for plugins and logs them.
     *
     * @param configurationData Configuration object
     */
    @Override
    public void addSamlDefaults(@Nonnull ConfigurationData configurationData, boolean newConfig) {
        // Defaults are filled only for new configurations and only when the list is empty, so an
        // administrator's own entries are never overwritten.
        if (newConfig) {
            if (configurationData.nonSsoDestinations.isEmpty()) {
                logger.info("Setting nonSsoDestinations to default {}", JiraDefaults.NON_SSO_DESTINATIONS);
                configurationData.nonSsoDestinations = Utils.splitString(JiraDefaults.NON_SSO_DESTINATIONS);
            }
        }

        // Runs for new and existing configurations alike, and the new pattern is appended at the
        // end instead of taking the old entry's position. A new configuration's defaults already
        // hold the new pattern, so nothing is replaced there.
        if (configurationData.nonSsoDestinations.remove(OLD_APPLINKS_NONSSO_DESTINATION)) {
            logger.warn("Replacing application-links nonsso-destination {} with {}", OLD_APPLINKS_NONSSO_DESTINATION, NEW_APPLINKS_NONSSO_DESTINATION);
            configurationData.nonSsoDestinations.add(NEW_APPLINKS_NONSSO_DESTINATION);
        }

        if (newConfig) {
            if (configurationData.enforceSsoDestinations.isEmpty()) {
                logger.info("Setting enforce SSO destinations to {}", JiraDefaults.ENFORCE_SSO_URLS);
                configurationData.enforceSsoDestinations = Utils.splitString(JiraDefaults.ENFORCE_SSO_URLS);
            }
        }

        // The Jira-specific values are set before the shared defaults run, so the superclass
        // already sees the filled lists.
        super.addSamlDefaults(configurationData, newConfig);
    }

    @Override
    @Nonnull
    public List<String>getDefaultEnforceSsoUrls () {
        return Utils.splitString(JiraDefaults.ENFORCE_SSO_URLS);
    }

    @Override
    @Nonnull
    public List<String> getDefaultNonSsoUrls() {
        return Utils.splitString(JiraDefaults.NON_SSO_DESTINATIONS);
    }
}
