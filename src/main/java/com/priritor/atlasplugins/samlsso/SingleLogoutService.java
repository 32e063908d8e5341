/*
 * Logs out the current user, choosing between an OAuth2/OIDC path and SAML single logout delegated
 * to SAMLWrapper by the tracker's protocol type. doSingleLogout finds the tracker in the HTTP
 * session, while doServiceManagementSingleLogout takes the tracker and the SAML session index,
 * name ID and IdP id from its caller. The OAuth2/OIDC path first runs the local logout handler,
 * then redirects to the IdP's end-session endpoint or shows the logged-out page. Failures on
 * either path are rethrown wrapped in SingleLogoutServiceException.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Optional;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Provides Single Logout
 */
@ExportAsService
@Component
public class SingleLogoutService {

    private final SAMLWrapper samlWrapper;
    private final AuthenticationTrackerRepository trackerRepository;
    private static final Logger logger = LoggerFactory.getLogger(SingleLogoutService.class);
    /**
     * Used by doSingleLogout on both paths; doServiceManagementSingleLogout uses it only on the
     * OAuth2/OIDC path and passes its own handler argument to SAML logout.
     */
    private final LogoutHandler logoutHandler;
    private final SamlSsoService samlSsoService;

    @Inject
    public SingleLogoutService(SAMLWrapper samlWrapper, AuthenticationTrackerRepository authenticationTrackerRepository, LogoutHandler logoutHandler, SamlSsoService samlSsoService) {
        this.samlWrapper = samlWrapper;
        this.trackerRepository = authenticationTrackerRepository;
        this.logoutHandler = logoutHandler;
        this.samlSsoService = samlSsoService;
    }

    public void doSingleLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) throws SingleLogoutServiceException {
        Optional<AuthenticationTracker> trackerOptional = getTrackerFromRequest(req);
        if (!trackerOptional.isPresent()) {
            // Reached only when the request has no session at all; a session without a tracker
            // attribute still yields a dummy tracker.
            throw new SingleLogoutServiceException("No user session present");
        }
        AuthenticationTracker tracker = trackerOptional.get();
        // Exact match on the codes "OAU2" and "OIDC"; a null or any other protocol type takes the
        // SAML branch. For example, "OIDC" goes to handleOidcAndOauthLogout.
        if (tracker.getProtocolType() != null && (tracker.getProtocolType().equals("OAU2") || tracker.getProtocolType().equals("OIDC"))) {
            try {
                handleOidcAndOauthLogout(req, resp, tracker);
            } catch (LogoutHandlerException | IOException | ServletException e) {
                throw new SingleLogoutServiceException(e);
            }
        } else {
            try {
                samlWrapper.initiateSingleLogout(req, resp, logoutHandler, tracker);
            } catch (Exception e) {
                throw new SingleLogoutServiceException(e);
            }
        }
    }

    /**
     * sessionIndex, nameId and idpId reach only the SAML call; the OAuth2/OIDC branch ignores
     * them.
     */
    public void doServiceManagementSingleLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull LogoutHandler logoutHandler, @Nonnull AuthenticationTracker tracker, @Nonnull String sessionIndex, @Nonnull String nameId, @Nonnull String idpId) throws SingleLogoutServiceException {
        if (tracker.getProtocolType() != null && (tracker.getProtocolType().equals("OAU2") || tracker.getProtocolType().equals("OIDC"))) {
            try {
                handleOidcAndOauthLogout(req, resp, tracker);
            } catch (LogoutHandlerException | IOException | ServletException e) {
                throw new SingleLogoutServiceException(e);
            }
        } else {
            try {
                samlWrapper.initiateSingleLogout(req, resp, logoutHandler, tracker, sessionIndex, nameId, idpId);
            } catch (Exception e) {
                throw new SingleLogoutServiceException(e);
            }
        }
    }

    /**
     * Maps the session's "tracker" attribute to a tracker in four cases: absent, a tracker id
     * string, a tracker object, or an unexpected type.
     */
    @Nonnull
    private Optional<AuthenticationTracker> getTrackerFromRequest(@Nonnull HttpServletRequest req) {
        // Passing false means a request without a session gets none created and the caller sees an
        // empty result.
        HttpSession session = req.getSession(false);
        if (session == null) {
            return Optional.empty();
        }

        Object trackerObject = session.getAttribute("tracker");
        AuthenticationTracker tracker;
        if (trackerObject == null) {
            tracker = AuthenticationTracker.createDummy();
        } else if (trackerObject instanceof String trackerId) {
            // A String attribute is taken as the id under which the repository holds the tracker.
            tracker = trackerRepository.get(trackerId, true);
        } else if (trackerObject instanceof AuthenticationTracker) {
            tracker = (AuthenticationTracker) trackerObject;
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found AuthenticationTracker-Object in session");
        } else {
            // An unexpected attribute type is replaced by a freshly created tracker, with a
            // warning naming the found class.
            tracker = trackerRepository.create();
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Tracker in session has unexpected class {}, created a new one", trackerObject.getClass().getCanonicalName());
        }
        return Optional.of(tracker);
    }

    private void handleOidcAndOauthLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull AuthenticationTracker tracker) throws LogoutHandlerException, IOException, ServletException {
        // Local logout always runs first, before the IdP configuration is even loaded.
        logoutHandler.logout(req, resp, tracker);
        // The configuration is looked up by the tracker's client id and cast to the OAuth2 type.
        OAuth2RunningIdpConfiguration config =
                (OAuth2RunningIdpConfiguration) samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(tracker.getClientId());
        // Returns after local logout without writing a redirect or logged-out page.
        if (config == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Cannot load idpConfiguration");
            return;
        }

        if (config.isSingleLoutoutEnabled()) {
            // HttpUrl.parse returns null for a string that is not a valid http or https URL.
            HttpUrl url = HttpUrl.parse(config.getEndSessionEndpoint());
            if (url == null) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "SLO url is not valid");
                return;
            }
            HttpUrl.Builder builder = url.newBuilder();
            // The ID token is appended as an encoded id_token_hint query parameter after any query
            // the endpoint already has; without a token the bare endpoint is used.
            if (tracker.getIdToken() != null) builder.addQueryParameter("id_token_hint", tracker.getIdToken());
            String redirectTarget = builder.build().toString();
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Single Log Out will be performed, redirecting to {}", redirectTarget);
            resp.sendRedirect(redirectTarget);
        } else {
            // With single logout disabled the user stays on this application and is shown the
            // logged-out page.
            logoutHandler.showLoggedOutPage(req, resp, tracker);
        }

    }

}
