package de.priritor.reconfigure;

/**
 * Thrown when a request needs WebSudo (administrator re-authentication) and the session has not been elevated.
 */
public class WebSudoRequiredException extends Exception {

    public WebSudoRequiredException() {
        super("WebSudo required");
    }
}
