package com.priritor.atlasplugins.samlsso.configuration;

public class ConfigurationRuntimeException extends RuntimeException {

    public ConfigurationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
