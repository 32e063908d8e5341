package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

/**
 * A SAML message could not be created, read or accepted. Carries the tracker of the attempt (may be null) and the
 * StatusMessage the IdP sent (may be null).
 */
public class SAMLWrapperException extends Exception implements WithTracker<SAMLAuthenticationTracker> {

    private final transient SAMLAuthenticationTracker tracker;
    private final String statusMessage;

    public SAMLWrapperException(String message) {
        this(message, null, null, null);
    }

    public SAMLWrapperException(String message, Throwable cause) {
        this(message, cause, null, null);
    }

    public SAMLWrapperException(String message, SAMLAuthenticationTracker tracker) {
        this(message, null, tracker, null);
    }

    public SAMLWrapperException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        this(message, cause, tracker, null);
    }

    public SAMLWrapperException(String message, Throwable cause, SAMLAuthenticationTracker tracker, String statusMessage) {
        super(message, cause);
        this.tracker = tracker;
        this.statusMessage = statusMessage;
    }

    @Override
    public SAMLAuthenticationTracker getTracker() {
        return tracker;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
