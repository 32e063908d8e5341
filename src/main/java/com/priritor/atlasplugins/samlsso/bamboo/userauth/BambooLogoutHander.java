/*
 * Logout handler that reuses the hook-based base class and adds one Bamboo step: clearing the
 * Acegi SecurityContextHolder before the logged-out page is shown. As a result, the request thread
 * no longer carries the authentication it had before logout. The constructor only forwards its
 * collaborators.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.bamboo.BambooSamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLogoutHandler;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.acegisecurity.context.SecurityContextHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle logout with Bamboo specific fallback actions
 */
@BambooComponent("logoutHandler")
public class BambooLogoutHander extends AuthenticatorHookBasedLogoutHandler {

    private final Logger logger = LoggerFactory.getLogger(BambooLogoutHander.class);

    @Inject
    public BambooLogoutHander(@Nonnull BambooSamlSsoService samlssoService,
        @Nonnull RunningConfiguration pluginConfiguration, @Nonnull AuthenticatorHook authenticatorHook) {
        // No state is kept here beyond the logger; everything passed in belongs to the base class.
        super(samlssoService, pluginConfiguration, authenticatorHook);
    }

    @Override
    public void showLoggedOutPage(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull SAMLAuthenticationTracker tracker) throws ServletException, IOException {
        logger.debug("BambooLogoutHandler.showLoggedOutPage");
        // The context is cleared first, so it is already empty while the page renders and stays
        // cleared even if rendering throws.
        SecurityContextHolder.clearContext();
        super.showLoggedOutPage(req, resp, tracker);
    }
}
