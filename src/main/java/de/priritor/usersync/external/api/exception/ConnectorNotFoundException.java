package de.priritor.usersync.external.api.exception;

/**
 * There is no connector with the given unique id.
 */
public class ConnectorNotFoundException extends Exception {

    public ConnectorNotFoundException(String message) {
        super(message);
    }
}
