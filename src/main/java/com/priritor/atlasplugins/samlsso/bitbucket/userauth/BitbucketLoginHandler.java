package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.i18n.KeyedMessage;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.bitbucket.BitbucketSamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitbucket authenticates each request itself: a login hands the user over in the session, marked as an SSO login, and
 * sends the browser on. On that request Bitbucket asks this handler for the user, logs the user in and calls the
 * {@link BitbucketSsoAuthenticationSuccessHandler}; a failed SSO login is shown by the BitbucketAuthenticationErrorServlet.
 */
@BitbucketComponent
public class BitbucketLoginHandler extends AbstractLoginHandler implements HttpAuthenticationHandler, HttpAuthenticationFailureHandler {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketLoginHandler.class);

    /** Session attribute marking a login through SSO, read by {@link BitbucketSsoAuthenticationSuccessHandler} */
    public static final String SESSION_ATTRIBUTE_SSO_AUTHENTICATED = "ssoAuthenticated";

    /** Session attribute holding the user an SSO login hands to Bitbucket's authentication */
    private static final String SESSION_ATTRIBUTE_SSO_USERID = "ssoUserid";

    /** Session attribute holding the HttpAuthenticationFailureContext of a failed SSO login, read by the error servlet */
    public static final String SESSION_ATTRIBUTE_FAILURE_CONTEXT = "failureContext";

    private final BitbucketSamlSsoService samlSsoService;
    private final UserService userService;

    @Inject
    public BitbucketLoginHandler(BitbucketSamlSsoService samlSsoService, AdditionalAuthenticationService additionalAuthenticationService,
            PrincipalProvider principalProvider, @BitbucketImport TemplateRenderer templateRenderer, @BitbucketImport UserService userService) {
        super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
        this.samlSsoService = samlSsoService;
        this.userService = userService;
    }

    @Override
    public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified, String redirectUrl,
            AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws IOException {
        handOver(req, resp, principalAndModified.getPrincipal().getName(), redirectUrl, tracker);
    }

    @Override
    public void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean setRememberMe,
            SAMLAuthenticationTracker samlAuthTracker) throws LoginHandlerException, IOException {
        AuthenticationTracker tracker = (AuthenticationTracker) samlAuthTracker;
        String userid = tokenStore.getUseridFromSsoToken(token);
        if (userid == null) {
            throw new LoginHandlerException("Could not find a userid for token " + token, tracker);
        }
        String relayState = tracker.getOriginalUrl() != null ? tracker.getOriginalUrl() : tracker.getIncomingRelayState();
        handOver(req, resp, userid, samlSsoService.getRedirectURL(req, relayState, tracker), tracker);
    }

    private void handOver(HttpServletRequest req, HttpServletResponse resp, String userid, String redirectUrl, AuthenticationTracker tracker)
            throws IOException {
        HttpSession session = req.getSession(true);
        session.setAttribute(SESSION_ATTRIBUTE_SSO_AUTHENTICATED, "true");
        session.setAttribute(SESSION_ATTRIBUTE_SSO_USERID, userid);
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Handing user {} to Bitbucket's authentication, redirecting to {}", userid, redirectUrl);
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.sendRedirect(redirectUrl);
    }

    /**
     * The user an SSO login handed over in the session, once
     */
    @Override
    public ApplicationUser authenticate(@Nonnull HttpAuthenticationContext context) {
        HttpSession session = context.getRequest().getSession(false);
        String userid = session == null ? null : (String) session.getAttribute(SESSION_ATTRIBUTE_SSO_USERID);
        if (userid == null) {
            return null;
        }
        session.removeAttribute(SESSION_ATTRIBUTE_SSO_USERID);
        ApplicationUser user = userService.getUserByName(userid);
        if (user == null) {
            throw new AuthenticationException(new KeyedMessage("samlsso.user.notfound", "User " + userid + " was not found", "User " + userid + " was not found"));
        }
        return user;
    }

    /**
     * Shows a failed SSO login on the error page
     */
    @Override
    public boolean onAuthenticationFailure(@Nonnull HttpAuthenticationFailureContext context) throws IOException {
        HttpSession session = context.getRequest().getSession(false);
        if (session == null || !"true".equals(session.getAttribute(SESSION_ATTRIBUTE_SSO_AUTHENTICATED))) {
            return false;
        }
        session.removeAttribute(SESSION_ATTRIBUTE_SSO_AUTHENTICATED);
        session.setAttribute(SESSION_ATTRIBUTE_FAILURE_CONTEXT, context);
        context.getResponse().sendRedirect(samlSsoService.getRelativeBaseUrl() + "/plugins/servlet/samlsso/autherror");
        return true;
    }
}
