package com.priritor.samlwrapper.api.tracker;

public interface SAMLAuthenticationTrackerListener {

    void changed(SAMLAuthenticationTracker tracker);
}
