/*
 * Completes a login for the product once the user's identity is known, whether it comes from an
 * identity provider response or from a one-time token. doLogin builds a trusted user login from
 * the principal's name and checks that the user may log in. It stores the login in the existing
 * HTTP session and redirects to the target URL, updating the tracker at each outcome.
 * authenticateByToken resolves a token to a user ID and a redirect URL, then hands off to doLogin.
 * Failures inside doLogin do not propagate to the caller; they end in a redirect to the plugin's
 * error servlet.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.cenqua.fisheye.user.UserLogin;
import com.cenqua.fisheye.user.UserManager;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.security.Principal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruLoginHandler extends AbstractLoginHandler {

    private static final Logger logger = LoggerFactory.getLogger(FecruLoginHandler.class);
    /**
     * Decides whether a resolved user is allowed to log in; see isAuthorised.
     */
    private final AuthenticationController authenticationController;
    private final UserManager userManager;
    private final SamlSsoService samlSsoService;

    @Autowired
    public FecruLoginHandler(SamlSsoService samlSsoService, AdditionalAuthenticationService additionalAuthenticationService, PrincipalProvider principalProvider, @FecruImport AuthenticationController authenticationController, @FecruImport("fecruUserManager") UserManager userManager, @FecruImport TemplateRenderer templateRenderer) {
        super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
        this.authenticationController = authenticationController;
        this.userManager = userManager;
        this.samlSsoService = samlSsoService;
    }

    @Override
    public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified, String redirectUrl, AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws LoginHandlerException, IOException {
        Principal principal = principalAndModified.getPrincipal();
        // This check runs before the try block, so a missing principal is the one case where the
        // exception reaches the caller instead of causing the error redirect.
        if (principal == null)
            throw new LoginHandlerException("Principal must not be null", tracker);

        final String userid = principal.getName();

        logger.info("Starting to log in user {}", userid);

        try {
            // A null result means the product could not build a login for this user ID, which the
            // message below treats as an unknown user or one without access.
            final UserLogin userLogin = userManager.createTrustedUserLogin(userid, false, true);

            if (userLogin == null) {
                tracker.setStatus(AuthenticationTracker.Status.FAILED);
                // This exception, like the other two thrown in the try block, is caught below, so
                // the caller sees a redirect to the error page, not an exception.
                throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed, check if the user exists and has permission to access this application", tracker);

            }
            if (isAuthorised(userLogin, req)) {

                logger.debug("Remote User: {} ", userLogin);
                // False means no session is created here; one must already exist from earlier in
                // the request flow, or the login fails.
                HttpSession httpSession = req.getSession(false);
                if (httpSession == null) {
                    throw new LoginHandlerException("There was no session after calling doLogin", tracker);
                }
                // The login is stored under "feuser" both in the session, which outlives this
                // request, and on the request, so the rest of this request sees it too.
                httpSession.setAttribute("feuser", userLogin);
                req.setAttribute("feuser", userLogin);
                userManager.resetFailedLoginAttempts(userid);
                logger.info("Captcha settings reset for logged in user");

                tracker.setStatus(AuthenticationTracker.Status.LOGGED_IN);

                // Set on both the success and failure redirects so that caches do not store a
                // response tied to this login attempt.
                resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
                resp.sendRedirect(redirectUrl);
            } else {
                tracker.setStatus(AuthenticationTracker.Status.FAILED);
                throw new LoginHandlerException("User " + principal.getName() + " is not allowed to log in to this application", tracker);
            }
        } catch (Exception e) {
            // Every failure ends the same way: the tracker becomes FAILED and the user goes to the
            // error page. For example, with a relative base URL of "/fecru", the redirect goes to
            // "/fecru/plugins/servlet/samlsso/error".
            logger.error("An error occured while fetching the remote user.", e);
            tracker.setStatus(AuthenticationTracker.Status.FAILED);

            resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            resp.sendRedirect(samlSsoService.getRelativeBaseUrl() + "/plugins/servlet/samlsso" + "/error");
        }
    }

    /**
     * Logs in the user a one-time token was issued for, as a login through the IdP does
     */
    @Override
    public void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean setRememberMe, SAMLAuthenticationTracker samlAuthTracker) throws LoginHandlerException, IOException {
        // The cast assumes the caller passes this plugin's tracker type; any other implementation
        // fails with a ClassCastException.
        AuthenticationTracker tracker = (AuthenticationTracker) samlAuthTracker;
        final String userid = tokenStore.getUseridFromSsoToken(token);
        if (userid == null) {
            // Thrown before doLogin, so an unknown or spent token reaches the caller as an
            // exception rather than an error-page redirect.
            throw new LoginHandlerException("Could not find a userid for token " + token, tracker);
        }
        // The original URL takes precedence; the incoming relay state is used only when no
        // original URL was recorded.
        String relayState = tracker.getOriginalUrl() != null ? tracker.getOriginalUrl() : tracker.getIncomingRelayState();
        // The principal is a lambda that returns only the user ID. Session index, name ID and IdP
        // ID are null because a token login has no identity provider response behind it.
        doLogin(req, resp, new PrincipalAndModified(() -> userid, false), samlSsoService.getRedirectURL(req, relayState, tracker), tracker, null, null, null);
    }

    private boolean isAuthorised(Principal userLogin, HttpServletRequest request) {
        // The SAL AuthenticationController decides, from the login and the request, whether the
        // user may log in.
        return authenticationController.canLogin(userLogin, request);
    }
}
