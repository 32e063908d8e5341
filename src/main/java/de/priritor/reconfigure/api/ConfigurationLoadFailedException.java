package de.priritor.reconfigure.api;

public class ConfigurationLoadFailedException extends Exception {
    public ConfigurationLoadFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
