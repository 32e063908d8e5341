/*
 * Adds no Confluence-specific migration: migrateSpecific hands back the same configuration object
 * it was given, unchanged.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceConfigurationMigrator
  extends ConfigurationMigrator {
  private static final Logger logger = LoggerFactory.getLogger(ConfluenceConfigurationMigrator.class);

  @Override
  public ConfigurationData migrateSpecific(ConfigurationData configData) {
    return configData;
  }
}
