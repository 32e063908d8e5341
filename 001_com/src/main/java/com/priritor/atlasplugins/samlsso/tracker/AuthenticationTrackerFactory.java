package com.priritor.atlasplugins.samlsso.tracker;

/**
 * Creates the in-memory trackers of the {@link MapBasedAuthenticationTrackerRepository}.
 */
public class AuthenticationTrackerFactory {

    public AuthenticationTracker create(String trackerId) {
        return new AuthenticationTrackerImpl(trackerId);
    }
}
