package com.priritor.atlasplugins.samlsso.configuration;

public class ConfigurationMigrationException extends ConfigurationLoadException {

    public ConfigurationMigrationException(String message) {
        super(message, null);
    }
}
