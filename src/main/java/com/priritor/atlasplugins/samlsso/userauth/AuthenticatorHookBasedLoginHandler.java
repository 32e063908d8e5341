/*
 * Turns either an already resolved principal or an SSO token into an application session through
 * the AuthenticatorHook, then redirects the browser. doLogin takes the principal as given.
 * authenticateByToken first derives the redirect target from the tracker's original URL or relay
 * state, then maps the token to a userid through the inherited token store. In both paths a hook
 * exception marks the tracker FAILED and is wrapped in a LoginHandlerException, and a successful
 * session marks it LOGGED_IN.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuthenticatorHookBasedLoginHandler extends AbstractLoginHandler {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticatorHookBasedLoginHandler.class);
    /**
     * A separately named logger, so success and failure login lines can be switched on apart from
     * this class's own debug output.
     */
    private static final Logger customLoginLogger = LoggerFactory.getLogger("com.priritor.atlasplugins.samlsso.userauth.CustomLoginLogger");

    private final AuthenticatorHook authenticatorHook;
    private final SamlSsoService samlSsoService;
    /**
     * Protected so that subclasses can read settings such as the remember-me flag.
     */
    protected final RunningConfiguration pluginConfiguration;

    public AuthenticatorHookBasedLoginHandler(SamlSsoService samlSsoService, AdditionalAuthenticationService additionalAuthenticationService,
            AuthenticatorHook authenticatorHook, PrincipalProvider principalProvider, RunningConfiguration pluginConfiguration, TemplateRenderer templateRenderer) {
        super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
        this.authenticatorHook = authenticatorHook;
        this.samlSsoService = samlSsoService;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void doLogin(HttpServletRequest req,
                        HttpServletResponse resp,
                        PrincipalAndModified principalAndModified,
                        String redirectUrl,
                        AuthenticationTracker tracker,
                        String sessionIndex,
                        String nameId,
                        String idpId) throws LoginHandlerException, IOException {
        Principal principal = principalAndModified.getPrincipal();
        logger.debug("Trying to authorize user {}", principal.getName());
        boolean authenticationSuccessful;
        try {
            // The remember-me flag comes from configuration, and the service desk customer flag is
            // always false on this path.
            authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req, resp, principal, pluginConfiguration.isSetRememberMeCookie(), false, tracker);
        } catch (AuthenticatorHookException e) {
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            String message;
            // When the exception has no message, the text is built from the cause instead, for
            // example "java.io.IOException: timeout".
            if (e.getMessage() == null) {
                message = e.getCause().getClass().getName()+": "+e.getCause().getMessage();
            } else {
                message = e.getMessage();
            }
            // The isDebugEnabled guard avoids reading the tracker id when debug output is off.
            if (customLoginLogger.isDebugEnabled()) {
                customLoginLogger.debug("Failed SSO login for user: {} tracker={}", principal.getName(), tracker.getTrackerId());
            }
            // Wraps the original exception and passes the tracker on, so the failure stays
            // attached to this login attempt.
            throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed: " + message, e, tracker);
        }
        if (!authenticationSuccessful) {
            if (customLoginLogger.isDebugEnabled()) {
                customLoginLogger.debug("Failed SSO login for user: {} tracker={}", principal.getName(), tracker.getTrackerId());
            }
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            // A false result from the hook is not an exception, so this message points to a
            // missing user or a lack of permission as the likely reasons.
            throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed, check if the user exists and has permission to access this application", tracker);
        }
        if (customLoginLogger.isDebugEnabled()) {
            customLoginLogger.debug("Successful SSO login for user: {} tracker={}", principal.getName(), tracker.getTrackerId());
        }
        logger.debug("Redirecting to {}", redirectUrl);
        // No-cache headers keep the redirect response from being stored and replayed by the
        // browser.
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.sendRedirect(redirectUrl);
        // The status is set only after sendRedirect returns, so an IOException from the redirect
        // leaves the tracker's status unchanged.
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
    }


    @Override
    public void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token,
            boolean setRememberMe, SAMLAuthenticationTracker samlAuthTracker) throws LoginHandlerException, IOException {
        ProgressLogger.log("Starting authentication by token", samlAuthTracker);
        // The cast requires callers to pass an AuthenticationTracker; any other tracker type
        // throws ClassCastException here.
        AuthenticationTracker tracker = (AuthenticationTracker) samlAuthTracker;

        final String relayState;
        // Prefer the original URL; fall back to the incoming RelayState
        if (tracker.getOriginalUrl() != null) {
            relayState = tracker.getOriginalUrl();
        } else {
            relayState = tracker.getIncomingRelayState();
        }
        // The redirect URL is resolved before authenticating because its content decides whether
        // this is a service desk customer login.
        String fullRedirectURL = samlSsoService.getRedirectURL(req, relayState, tracker);
        // For example, ".../servicedesk/customer/portal/1" sets the flag to true.
        boolean sdCustomerLogin = fullRedirectURL.contains("servicedesk/customer");
        // tokenStore is inherited from the superclass, and a null result means the token maps to
        // no user.
        String userid = tokenStore.getUseridFromSsoToken(token);

        if (userid == null) {
            throw new LoginHandlerException("Could not find a userid for token "+token, tracker);
        }
        
        logger.debug("Trying to authorize user {}", userid);
        // The lambda implements Principal.getName and returns the userid taken from the token.
        Principal principal = () -> userid;

        boolean authenticationSuccessful;
        try {
            authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req, resp, principal, setRememberMe, sdCustomerLogin, tracker);
        } catch (AuthenticatorHookException e) {
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            String message;
            if (e.getMessage() == null) {
                message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
            } else {
                message = e.getMessage();
            }
            throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed: " + message, e, tracker);
        }

        if (!authenticationSuccessful) {
            throw new LoginHandlerException("Authenticating user by token failed", tracker);
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Authentication was successful");
        ProgressLogger.log("Authentication was successful", tracker);

        // The cookie is added only after successful authentication and only when configured. This
        // is independent of the setRememberMe argument already passed to the hook.
        if (pluginConfiguration.isSetRememberMeCookie()) {
            authenticatorHook.addRememberMeCookie(req, resp, userid, tracker);
        }

        final String redirectUrl;
        // For example, "/jira/secure/Dashboard.jspa" becomes "/jira/default.jsp". String.replace
        // changes every occurrence of the path, and the tracker records that the substitution
        // happened.
        if (fullRedirectURL.contains("/secure/Dashboard.jspa")) {
            redirectUrl = fullRedirectURL.replace("/secure/Dashboard.jspa", "/default.jsp");
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "replaced /secure/Dashboard.jspa with /default.jsp to workaround https://jira.atlassian.com/browse/JRASERVER-63278 (Error 404 when accessing Dashboard)");
        } else {
            redirectUrl = fullRedirectURL;
        }
        logger.debug("Redirecting to {} after authenticating by token", redirectUrl);
        // Here the status is set before the redirect is sent, unlike in doLogin.
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        ProgressLogger.log("Sending redirect after authenticating by token", tracker);
        resp.sendRedirect(redirectUrl);
    }
}
