// Stand-in for Atlassian Seraph's AuthenticatorException (checked).
package com.atlassian.seraph.auth;

public class AuthenticatorException extends Exception {

    public AuthenticatorException(String message) {
        super(message);
    }
}
