package com.priritor.atlasplugins.samlsso.configuration;

/**
 * Migrates the host-specific values of an older configuration.
 */
public abstract class ConfigurationMigrator {

    public abstract ConfigurationData migrateSpecific(ConfigurationData configData);
}
