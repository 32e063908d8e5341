package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

/**
 * The user could not be logged in or prepared.
 */
public class SamlAuthenticationException extends Exception implements WithTracker<SAMLAuthenticationTracker> {

    private final transient SAMLAuthenticationTracker tracker;

    public SamlAuthenticationException(String message, SAMLAuthenticationTracker tracker) {
        super(message);
        this.tracker = tracker;
    }

    public SamlAuthenticationException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    public SamlAuthenticationException(Throwable cause, SAMLAuthenticationTracker tracker) {
        super(cause);
        this.tracker = tracker;
    }

    @Override
    public SAMLAuthenticationTracker getTracker() {
        return tracker;
    }
}
