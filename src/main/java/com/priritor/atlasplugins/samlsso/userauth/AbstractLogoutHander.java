/*
 * Provides the shared half of a SAML logout handler. Subclasses perform the actual logout in
 * doLogout. This class logs the request, narrows the tracker type and chooses where the browser
 * goes afterwards. The logged-out redirect prefers a configured logout URL; otherwise it falls
 * back to the service's own logged-out page, tagged with the tracker id. The service and running
 * configuration are fixed at construction and shared with subclasses.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLogoutHander implements LogoutHandler {

    protected final SamlSsoService samlSsoService;

    protected final RunningConfiguration pluginConfiguration;

    private static final Logger customLoginLogger = LoggerFactory.getLogger("com.priritor.atlasplugins.samlsso.userauth.CustomLoginLogger");

    protected AbstractLogoutHander(@Nonnull SamlSsoService samlSsoService, @Nonnull RunningConfiguration pluginConfiguration) {

        this.samlSsoService = samlSsoService;

        this.pluginConfiguration = pluginConfiguration;
    }

    protected abstract void doLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull AuthenticationTracker tracker) throws LogoutHandlerException, IOException;

    @Override
    public void logout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull SAMLAuthenticationTracker tracker) throws LogoutHandlerException, IOException {
        // The guard skips the two tracker getter calls when debug output is off.
        if (customLoginLogger.isDebugEnabled()) {
            customLoginLogger.debug("Triggering SSO logout for user: {} tracker={}", tracker.getUserId(), tracker.getTrackerId());
        }
        // Every tracker passed in must be an AuthenticationTracker; any other implementation
        // throws ClassCastException here, before doLogout runs.
        doLogout(req, resp, (AuthenticationTracker) tracker);
    }

    @Override
    public void showLoggedOutPage(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull SAMLAuthenticationTracker tracker) throws ServletException, IOException {

        String logoutUrl = pluginConfiguration.getLogoutUrl();
        // A null, empty or whitespace-only value counts as unset, so a URL of "  " falls through
        // to the built-in page.
        if (logoutUrl != null && !logoutUrl.trim().isEmpty()) {
            // The header is set before sendRedirect, because the redirect commits the response and
            // later headers would not be sent.
            resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            resp.sendRedirect(logoutUrl);
            return;
        }

        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        // For example, tracker id abc gives the relative logged-out page URL followed by ?t=abc,
        // appended without encoding.
        resp.sendRedirect(samlSsoService.getRelativeLoggedOutPageUrl() + "?t=" + tracker.getTrackerId());
    }

    /**
     * Delegates entirely to SamlSsoService with no extra check of its own.
     */
    public boolean isLoggedInUser(@Nonnull HttpServletRequest request) {

      return samlSsoService.isLoggedInUser(request);
    }
}
