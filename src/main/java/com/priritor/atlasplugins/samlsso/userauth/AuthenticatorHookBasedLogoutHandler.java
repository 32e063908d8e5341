/*
 * Ends the application session by delegating to the AuthenticatorHook. The service and
 * configuration are handed to AbstractLogoutHander, which holds the shared logout handling.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AuthenticatorHookBasedLogoutHandler extends AbstractLogoutHander {

    private final AuthenticatorHook authenticatorHook;

    public AuthenticatorHookBasedLogoutHandler(@Nonnull SamlSsoService samlssoService, @Nonnull RunningConfiguration pluginConfiguration, @Nonnull AuthenticatorHook authenticatorHook) {
        super(samlssoService, pluginConfiguration);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public void doLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull AuthenticationTracker tracker) {
        // AuthenticatorHookException is unchecked, so any exception thrown by the hook propagates
        // out of doLogout without being caught here.
        authenticatorHook.logout(req, resp, tracker);
    }
}
