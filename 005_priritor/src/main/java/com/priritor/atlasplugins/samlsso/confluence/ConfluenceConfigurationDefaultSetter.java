/*
 * Fills blank Confluence-specific settings with the values from ConfluenceDefaults, then hands the
 * data to the generic parent defaults. For identity provider configuration, the parent's defaults
 * are applied first, and the new-user groups fall back to Confluence's default user group only if
 * still unset.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class ensures proper default values are set on configuration and
 * identity parameters for Confluence installations.
 * 
 */
public class ConfluenceConfigurationDefaultSetter
  extends ConfigurationDefaultSetter {
  private static final Logger logger = LoggerFactory.getLogger(ConfluenceConfigurationDefaultSetter.class);
  private final Settings confluenceSettings;

  public ConfluenceConfigurationDefaultSetter(SettingsManager settingsManager) {
    // The global settings object is fetched once here, and only addDefaults(IdpConfiguration)
    // reads it.
    this.confluenceSettings = settingsManager.getGlobalSettings();
  }

  @Override
  public void addDefaults(ConfigurationData configurationData) {
    // A null value and a whitespace-only value are both treated as unset, so "  " is replaced by
    // the default while any non-blank value is kept as it is.
    if (configurationData.nonSsoDestinations == null || configurationData.nonSsoDestinations.trim()
        .isEmpty()) {
      logger.info("Setting nonSsoDestinations to default {}", ConfluenceDefaults.NON_SSO_DESTINATIONS);
      configurationData.nonSsoDestinations = ConfluenceDefaults.NON_SSO_DESTINATIONS;
    }

    // Same rule as above: a blank user-agent list is replaced, and any existing entries are kept
    // untouched.
    if (configurationData.nonSsoUserAgents == null || configurationData.nonSsoUserAgents.trim()
        .isEmpty()) {
      logger.info("Setting nonSsoUserAgents to default {}", ConfluenceDefaults.NON_SSO_USER_AGENTS);
      configurationData.nonSsoUserAgents = ConfluenceDefaults.NON_SSO_USER_AGENTS;
    }

    // The enforce list follows the same blank check, so the default is applied again whenever the
    // stored value is blank.
    if (configurationData.enforceSsoDestinations == null || configurationData.enforceSsoDestinations.trim()
        .isEmpty()) {
      logger.info("Setting enforceSsoDestinations to default {}", ConfluenceDefaults.ENFORCE_SSO_URLS);
      configurationData.enforceSsoDestinations = ConfluenceDefaults.ENFORCE_SSO_URLS;
    }
    // Defaults set, now call other setters:
    super.addDefaults(configurationData);
  }

  @Override
  public void addDefaults(IdpConfiguration idpConfig) {
    // The parent runs first, so the null check below sees the group value after the generic
    // defaults; only if that is still null is Confluence's default user group used.
    super.addDefaults(idpConfig);
    if (idpConfig.getGroupsForNewUsers() == null) {
      idpConfig.setGroupsForNewUsers(confluenceSettings.getDefaultUsersGroup());
    }
  }
}
