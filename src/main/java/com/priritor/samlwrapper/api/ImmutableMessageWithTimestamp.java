package com.priritor.samlwrapper.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priritor.samlwrapper.api.tracker.MessageWithTimestamp;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class ImmutableMessageWithTimestamp implements MessageWithTimestamp {

    private final String message;
    private final SAMLAuthenticationTracker.Level level;
    private final long timestamp;

    @JsonCreator
    public ImmutableMessageWithTimestamp(@JsonProperty("message") String message,
                                         @JsonProperty("level") SAMLAuthenticationTracker.Level level,
                                         @JsonProperty("timestamp") long timestamp) {
        this.message = message;
        this.level = level;
        this.timestamp = timestamp;
    }

    /** A message with the current time. */
    public static ImmutableMessageWithTimestamp create(String message, SAMLAuthenticationTracker.Level level) {
        return new ImmutableMessageWithTimestamp(message, level, System.currentTimeMillis());
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public SAMLAuthenticationTracker.Level getLevel() {
        return level;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
