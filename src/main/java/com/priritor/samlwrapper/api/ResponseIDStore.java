package com.priritor.samlwrapper.api;

/**
 * Remembers the IDs of the Responses accepted, so that none is accepted twice.
 */
public interface ResponseIDStore {

    boolean contains(String responseId);

    void add(String responseId);
}
