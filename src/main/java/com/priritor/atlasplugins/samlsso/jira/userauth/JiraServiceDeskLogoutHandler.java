/*
 * Logout handler for Service Desk that ends no session. Its public logout entry point only writes
 * a DEBUG entry to the tracker and does not call doLogout, which is empty, so the base class's
 * logout steps never run through this handler.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// logout handler for Service Desk that intentionally does nothing
public  class JiraServiceDeskLogoutHandler extends AbstractLogoutHander {
    private static final Logger logger = LoggerFactory.getLogger(JiraServiceDeskLogoutHandler.class);

    /**
     * Required by the abstract base; empty, and logout below does not call it.
     */
    @Override
    protected void doLogout(final @Nonnull HttpServletRequest req,
                            final @Nonnull HttpServletResponse resp,
                            final @Nonnull AuthenticationTracker tracker) {

    }

    /**
     * Overrides the base logout flow entirely, so no cookies are cleared and no redirect is sent
     * for this request.
     */
    @Override
    public void logout(final @Nonnull HttpServletRequest req,
                      final @Nonnull HttpServletResponse resp,
                      final @Nonnull SAMLAuthenticationTracker tracker) {
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "logout() on JiraServiceDeskLogoutHandler does nothing");
    }

    /**
     * Passes the service and configuration to the base class; neither is used by this handler's
     * own methods.
     */
    public JiraServiceDeskLogoutHandler(@Nonnull SamlSsoService samlssoService,
                                  RunningConfiguration pluginConfiguration) {
        super(samlssoService, pluginConfiguration);
    }
}
