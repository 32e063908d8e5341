/*
 * Fills in Fisheye/Crucible-specific SAML defaults, then hands over to the shared default setter.
 * For a new configuration, each of three destination and user-agent lists that is still empty is
 * replaced by its FecruDefaults constant, split with Utils.splitString. The parent's
 * addSamlDefaults runs last with the same arguments, so it sees the filled lists. When newConfig
 * is false, this override changes nothing and only the parent acts.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent("configurationDefaultSetter")
public class FecruConfigurationDefaultSetter extends ConfigurationDefaultSetter
{
    private static final Logger logger = LoggerFactory.getLogger(FecruConfigurationDefaultSetter.class);

    @Autowired
    public FecruConfigurationDefaultSetter(@FecruImport ApplicationProperties applicationProperties, DirectoryAdapter directoryAdapter, JiraServiceDeskDetector jiraServiceDeskDetector)
    {
        super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
    }

    @Override
    public void addSamlDefaults(ConfigurationData configurationData, boolean newConfig)
    {
        // Only empty lists are defaulted, so a list an administrator already supplied for a new
        // configuration is kept.
        if (newConfig && configurationData.nonSsoDestinations.isEmpty()) {
            logger.info("Setting nonSsoDestinations to default {}", FecruDefaults.NON_SSO_DESTINATIONS);
            configurationData.nonSsoDestinations = Utils.splitString(FecruDefaults.NON_SSO_DESTINATIONS);
        }
        if (newConfig && configurationData.nonSsoUserAgents.isEmpty()) {
            logger.info("Setting nonSsoUserAgents to default {}", FecruDefaults.NON_SSO_USER_AGENTS);
            configurationData.nonSsoUserAgents = Utils.splitString(FecruDefaults.NON_SSO_USER_AGENTS);
        }
        if (newConfig && configurationData.enforceSsoDestinations.isEmpty()) {
            logger.info("Setting enforceSsoDestinations to default {}", FecruDefaults.ENFORCE_SSO_URLS);
            configurationData.enforceSsoDestinations = Utils.splitString(FecruDefaults.ENFORCE_SSO_URLS);
        }
        // Runs after the host lists are set, so parent defaults can build on them.
        super.addSamlDefaults(configurationData, newConfig);
    }
}
