package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * The logout handler could not do its part.
 */
public class LogoutHandlerException extends SamlAuthenticationException {

    public LogoutHandlerException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public LogoutHandlerException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
