/*
 * A package-private exception for the case where a remote user cannot be created or updated with
 * the running application version. Its fixed message is passed to the superclass and also logged
 * into the tracker.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncRequiredException extends SamlAuthenticationException {

    private static final Logger logger = LoggerFactory.getLogger(SyncRequiredException.class);

    private static final String MESSAGE = "Updating the remote user is not supported with your application version. The user is not available for login until the next directory synchronization. See https://docs.vendor.example/go/ssso/updateRemoteDirectory for more details";

    SyncRequiredException(AuthenticationTracker tracker) {
        super(MESSAGE, tracker);
        // Runs on every construction, so each instance adds exactly one INFO entry to the tracker.
        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, MESSAGE);
    }

}
