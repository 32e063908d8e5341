package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * The login handler could not do its part.
 */
public class LoginHandlerException extends SamlAuthenticationException {

    public LoginHandlerException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public LoginHandlerException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
