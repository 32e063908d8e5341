package com.priritor.atlasplugins.samlsso.configuration;

public class ConfigurationLoadException extends Exception {

    public ConfigurationLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
