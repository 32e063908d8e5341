/*
 * Checked exception that carries either a plain message or a wrapped cause.
 */
package com.priritor.atlasplugins.samlsso;

public class SingleLogoutServiceException extends Exception {

    public SingleLogoutServiceException(String message) {
        super(message);
    }

    public SingleLogoutServiceException(Exception e) {
        super(e);
    }
}
