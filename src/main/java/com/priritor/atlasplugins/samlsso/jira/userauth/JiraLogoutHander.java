package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraSamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLogoutHandler;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;

/**
 * Check {@link com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander#logout} for details!
 *
 * @see com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander#logout
 */
@JiraComponent
@Primary
public class JiraLogoutHander extends AuthenticatorHookBasedLogoutHandler {
    private static final Logger logger = LoggerFactory.getLogger(JiraLogoutHander.class);

    @Inject
    public JiraLogoutHander(@Nonnull JiraSamlSsoService samlssoService,
                        @Nonnull RunningConfiguration pluginConfiguration,
                        @Nonnull AuthenticatorHook authenticatorHook) {
        super(samlssoService, pluginConfiguration, authenticatorHook);
    }

    /**
     * Clears the Service Desk cookies, then continues with the inherited logout.
     *
     * @param req the request
     * @param resp the response, in case the handler wants to redirect or set Cookies
     * @param tracker the authentication tracker
     */
    @Override
    public void doLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull AuthenticationTracker tracker) {
        // Both cookie names are expired, because a browser may hold either one.
        logger.debug("Clearing Service Desk cookie");
        final Cookie clearCookieUnencoded = new Cookie(JiraLoginHandler.SDCOOKIENAME_UNENCODED, ""); // just clearing all properties
        // A max age of 0 tells the browser to delete the cookie at once.
        clearCookieUnencoded.setMaxAge(0);  // remove immediately
        // Path and flags match the ones used at login. A browser only replaces a cookie with the
        // same name, path and domain.
        clearCookieUnencoded.setPath("/");
        clearCookieUnencoded.setHttpOnly(true);
        clearCookieUnencoded.setSecure(samlSsoService.isHttps());
        resp.addCookie(clearCookieUnencoded);

        final Cookie clearCookie = new Cookie(JiraLoginHandler.SDCOOKIENAME, ""); // just clearing all properties
        clearCookie.setMaxAge(0);  // remove immediately
        clearCookie.setPath("/");
        clearCookie.setHttpOnly(true);
        clearCookie.setSecure(samlSsoService.isHttps());
        resp.addCookie(clearCookie);

        // The cookies are added before the inherited logout runs, since it may redirect or commit
        // the response.
        super.doLogout(req, resp, tracker);
    }
}
