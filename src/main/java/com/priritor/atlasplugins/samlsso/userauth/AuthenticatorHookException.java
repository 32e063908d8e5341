/*
 * An unchecked exception that carries the AuthenticationTracker of the failing attempt and returns
 * it through WithTracker.getTracker.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public class AuthenticatorHookException extends RuntimeException implements WithTracker<AuthenticationTracker> {
    private static final long serialVersionUID = 1L;

    private final AuthenticationTracker tracker;

    public AuthenticatorHookException(@Nonnull String message, @Nonnull AuthenticationTracker tracker) {
        super(message);
        this.tracker = tracker;
        // Only this message-only constructor registers the exception with the tracker; the
        // constructors that take a cause do not.
        tracker.add(this);
    }

    public AuthenticatorHookException(@Nonnull Throwable cause, @Nonnull AuthenticationTracker tracker) {
        // Reuses the cause's message, which may be null. The login handlers then fall back to the
        // cause's class name and message.
        super(cause.getMessage(), cause);
        this.tracker = tracker;
    }

    public AuthenticatorHookException(@Nonnull String message, @Nonnull Throwable cause, @Nonnull AuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    @Override
    @Nullable
    public AuthenticationTracker getTracker() {
        return tracker;
    }
}
