package de.priritor.usersync.external.api.exception;

/**
 * The factory of a connector type is not available.
 */
public class ConnectorFactoryNotAvailableException extends Exception {

    public ConnectorFactoryNotAvailableException(String message) {
        super(message);
    }
}
