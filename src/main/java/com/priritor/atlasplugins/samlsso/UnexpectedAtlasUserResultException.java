/*
 * Authentication failure whose message joins a caller's text with any messages from an
 * AtlasUserResult. The exception carries the AuthenticationTracker of the failed attempt.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import jakarta.annotation.Nonnull;

public class UnexpectedAtlasUserResultException extends SamlAuthenticationException {
    public UnexpectedAtlasUserResultException(@Nonnull String message, @Nonnull AtlasUserResult atlasUserResult, @Nonnull AuthenticationTracker tracker) {
        super(createMessage(message, atlasUserResult), tracker);
    }

    public UnexpectedAtlasUserResultException(@Nonnull AtlasUserResult atlasUserResult, @Nonnull AuthenticationTracker tracker) {
        super(createMessage("Unexpected AtlasUser-Result", atlasUserResult), tracker);
    }


    /**
     * Example: "Sync failed" with result messages [a, b] gives "Sync failed: a b". With no result
     * messages the text stays as given. A null message makes the text begin at ": ".
     */
    private static String createMessage(String message, AtlasUserResult atlasUserResult) {
        StringBuilder msgBuilder = new StringBuilder();
        if (message != null) {
            msgBuilder.append(message);
        }
        atlasUserResult.getMessages().ifPresent(msg -> msgBuilder.append(": ").append(String.join(" ", msg)));
        return msgBuilder.toString();
    }
}
