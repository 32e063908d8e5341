package de.priritor.atlasuser.api.user;

import java.util.List;
import java.util.Optional;

import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The outcome of reading, creating or updating a user: the user before and after, and what went wrong.
 */
@JsonDeserialize(as = ImmutableAtlasUserResult.class)
public interface AtlasUserResult {

    enum Operation {
        READ, ADDED, UPDATED, UNCHANGED, FAILED
    }

    Operation getOperation();

    /** The user was created or changed */
    boolean isModified();

    Optional<AtlasUser> getInitialUser();

    Optional<AtlasUser> getResultingUser();

    Optional<List<String>> getMessages();
}
