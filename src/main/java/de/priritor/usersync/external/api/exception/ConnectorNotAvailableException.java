package de.priritor.usersync.external.api.exception;

/**
 * A connector exists but cannot be used now.
 */
public class ConnectorNotAvailableException extends Exception {

    public ConnectorNotAvailableException(String message) {
        super(message);
    }
}
