package de.priritor.reconfigure.api;

public class ConfigurationSaveFailedException extends Exception {
    public ConfigurationSaveFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
