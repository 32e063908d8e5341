package com.priritor.samlwrapper.api.tracker;

public interface MessageWithTimestamp {

    String getMessage();

    SAMLAuthenticationTracker.Level getLevel();

    long getTimestamp();
}
