package com.priritor.samlwrapper.api.tracker;

import com.priritor.atlasplugins.samlsso.TokenGenerator;

public final class TrackerIdGenerator {

    /** Length of a tracker id; an SSO token starts with the id of its tracker. */
    public static final int ID_LENGTH = 15;

    private TrackerIdGenerator() {
    }

    public static String createId() {
        return TokenGenerator.create(ID_LENGTH);
    }
}
