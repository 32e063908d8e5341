package com.priritor.samlwrapper.api.tracker;

public interface WithTracker<T extends SAMLAuthenticationTracker> {

    T getTracker();
}
