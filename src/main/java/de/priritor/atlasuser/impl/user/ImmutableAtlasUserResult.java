package de.priritor.atlasuser.impl.user;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImmutableAtlasUserResult implements AtlasUserResult {

    private Operation operation;
    private AtlasUser initialUser;
    private AtlasUser resultingUser;
    private List<String> messages;

    private ImmutableAtlasUserResult() {
    }

    public ImmutableAtlasUserResult(Operation operation, AtlasUser initialUser, AtlasUser resultingUser, List<String> messages) {
        this.operation = operation;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
        this.messages = messages == null || messages.isEmpty() ? null : messages;
    }

    public static ImmutableAtlasUserResult failed(String message, AtlasUser initialUser) {
        return new ImmutableAtlasUserResult(Operation.FAILED, initialUser, null, Collections.singletonList(message));
    }

    @Override
    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean isModified() {
        return operation == Operation.ADDED || operation == Operation.UPDATED;
    }

    @Override
    public Optional<AtlasUser> getInitialUser() {
        return Optional.ofNullable(initialUser);
    }

    @Override
    public Optional<AtlasUser> getResultingUser() {
        return Optional.ofNullable(resultingUser);
    }

    @Override
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }
}
