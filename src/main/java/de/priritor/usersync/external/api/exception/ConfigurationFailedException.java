package de.priritor.usersync.external.api.exception;

/**
 * A connector's configuration could not be applied.
 */
public class ConfigurationFailedException extends Exception {

    public ConfigurationFailedException(String message) {
        super(message);
    }
}
