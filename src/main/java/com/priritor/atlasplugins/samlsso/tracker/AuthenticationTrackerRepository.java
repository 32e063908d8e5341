package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

/**
 * The store of the plugin's trackers.
 */
public interface AuthenticationTrackerRepository extends SAMLAuthenticationTrackerRepository<AuthenticationTracker> {
}
