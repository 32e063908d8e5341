/*
 * A SamlAuthenticationException subtype for failures while preparing a user. Its constructors
 * mirror the superclass ones: a message, a cause or both, always together with the tracker.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class UserPreparationException extends SamlAuthenticationException {
    private static final long serialVersionUID = 1L;

    public UserPreparationException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }

    public UserPreparationException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public UserPreparationException(Throwable cause, SAMLAuthenticationTracker tracker) {
        super(cause, tracker);
    }
}
