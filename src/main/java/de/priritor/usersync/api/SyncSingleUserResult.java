package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The outcome of synchronizing one user from a connector.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncSingleUserResult {

    public enum Status {
        SUCCESS, USER_NOT_FOUND, FAILED
    }

    public Status status;
    public TransformationResults transformationResults;
    public AtlasUserResult atlasUserResult;

    public Status getStatus() {
        return status;
    }

    public TransformationResults getTransformationResults() {
        return transformationResults;
    }

    public AtlasUserResult getAtlasUserResult() {
        return atlasUserResult;
    }
}
