package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.bitbucket.userauth.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's side of a login (SAML, OIDC or OAuth 2): provides the principal, then either logs the user in or, if the
 * session waits for an additional authentication (web sudo), confirms that one.
 */
public abstract class AbstractLoginHandler implements LoginHandler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractLoginHandler.class);

    /** Session attribute holding the entity id (or id) of the IdP the user logged in with */
    public static final String SESSION_ATTRIBUTE_IDENTITY_PROVIDER = "identityProvider";

    /** Session attribute holding the id of the tracker of the login */
    public static final String SESSION_ATTRIBUTE_TRACKER = "tracker";

    /** One-time tokens for the second hop of a login through the SSO servlet (they begin with the tracker id) */
    protected final SSOTokenStore tokenStore = SSOTokenStore.getInstance();

    protected final TemplateRenderer templateRenderer;

    private final SamlSsoService samlSsoService;
    private final AdditionalAuthenticationService additionalAuthenticationService;
    private final PrincipalProvider principalProvider;

    protected AbstractLoginHandler(SamlSsoService samlSsoService, AdditionalAuthenticationService additionalAuthenticationService,
            PrincipalProvider principalProvider, TemplateRenderer templateRenderer) {
        this.samlSsoService = samlSsoService;
        this.additionalAuthenticationService = additionalAuthenticationService;
        this.principalProvider = principalProvider;
        this.templateRenderer = templateRenderer;
    }

    /**
     * Log the user in with the host and redirect to redirectUrl
     */
    public abstract void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified, String redirectUrl,
            AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws LoginHandlerException, IOException;

    /**
     * Whether the login leads to a service desk customer page
     */
    public boolean isServiceDeskLogin(String fullRedirectUrl) {
        return false;
    }

    @Override
    public void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, String relayState,
            SAMLAuthenticationTracker samlAuthTracker, String sessionIndex, String nameId, String idpId) throws LoginHandlerException, IOException {
        AuthenticationTracker tracker = (AuthenticationTracker) samlAuthTracker;
        String redirectUrl = samlSsoService.getRedirectURL(req, relayState, tracker);
        tracker.setFullRedirectUrl(redirectUrl);

        PrincipalAndModified principalAndModified;
        try {
            principalAndModified = principalProvider.providePrincipal(loginInformation, isServiceDeskLogin(redirectUrl), tracker);
        } catch (LoginHandlerException e) {
            throw e;
        } catch (SamlAuthenticationException e) {
            throw new LoginHandlerException(e.getMessage(), e, tracker);
        }
        Principal principal = principalAndModified.getPrincipal();
        if (principal == null) {
            throw new LoginHandlerException("No user was found for the login with " + idpId, tracker);
        }

        AdditionalAuthenticationStatus additionalAuthentication = getPendingAdditionalAuthentication(req);
        if (additionalAuthentication != null) {
            confirmAdditionalAuthentication(req, resp, additionalAuthentication, principal, redirectUrl, tracker);
            return;
        }

        HttpSession session = req.getSession(true);
        session.setAttribute(SESSION_ATTRIBUTE_IDENTITY_PROVIDER, idpId);
        session.setAttribute(SESSION_ATTRIBUTE_TRACKER, tracker.getTrackerId());
        ProgressLogger.log("Logging in user " + principal.getName(), tracker);
        doLogin(req, resp, principalAndModified, redirectUrl, tracker, sessionIndex, nameId, idpId);
    }

    /**
     * The additional authentication the session waits for: the service keeps each one it requested in the session under
     * {@link AdditionalAuthenticationService#SESSION_ATTRIBUTE_PREFIX} + its status id.
     */
    @Nullable
    private AdditionalAuthenticationStatus getPendingAdditionalAuthentication(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return null;
        }
        for (String name : Collections.list(session.getAttributeNames())) {
            if (name.startsWith(AdditionalAuthenticationService.SESSION_ATTRIBUTE_PREFIX)) {
                AdditionalAuthenticationStatus status = additionalAuthenticationService.getStatus(name.substring(AdditionalAuthenticationService.SESSION_ATTRIBUTE_PREFIX.length()));
                if (status != null && !status.isDone()) {
                    return status;
                }
            }
        }
        return null;
    }

    private void confirmAdditionalAuthentication(HttpServletRequest req, HttpServletResponse resp, AdditionalAuthenticationStatus status,
            Principal principal, String redirectUrl, AuthenticationTracker tracker) throws LoginHandlerException, IOException {
        if (status.getUserId() != null && !status.getUserId().equalsIgnoreCase(principal.getName())) {
            throw new LoginHandlerException("The additional authentication was requested for " + status.getUserId() + ", but " + principal.getName()
                    + " authenticated", tracker);
        }
        if (!additionalAuthenticationService.isSameSession(status, req)) {
            throw new LoginHandlerException("The additional authentication was requested in another session", tracker);
        }
        if (!additionalAuthenticationService.confirm(additionalAuthenticationService.createConfirmToken(status.getId()))) {
            throw new LoginHandlerException("Confirming the additional authentication " + status.getId() + " failed", tracker);
        }
        tracker.setConfirmed(true);
        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Confirmed the additional authentication {} of {}", status.getId(), principal.getName());
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.sendRedirect(redirectUrl);
    }
}
