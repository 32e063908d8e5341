/*
 * Finishes a SAML single sign-on in Jira once a principal has been resolved. It first sets a
 * cookie carrying the session index, name ID, IdP id and tracker id. It then either sends a
 * just-modified user back through the SSO servlet with a token from the inherited token store, or
 * asks the authenticator hook to open a session and redirects to a checked target URL. The outcome
 * is recorded on the tracker as LOGGED_IN or FAILED, and each failure raises
 * LoginHandlerException. The cookie names and separator are public so the Jira logout handler can
 * expire the same cookies.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraSamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import jakarta.inject.Inject;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraLoginHandler extends AuthenticatorHookBasedLoginHandler  {
    private static final Logger logger = LoggerFactory.getLogger(JiraLoginHandler.class);
    private final AuthenticatorHook authenticatorHook;
    private final SamlSsoService samlSsoService;

    /**
     * Older cookie name that doLogin never sets; the Jira logout handler expires it together with
     * SDCOOKIENAME.
     */
    public static final String SDCOOKIENAME_UNENCODED = "JiraSDSamlssoLogin";
    public static final String SDCOOKIENAME = "JiraSDSamlssoLoginV2";
    /**
     * Joins the four cookie fields; the fields themselves are not escaped before joining.
     */
    public static final String COOKIEVALUESEPARATOR = "###";

    /**
     * Named logger for login outcomes, so success and failure lines can be switched on separately
     * from the class logger; they are written only at debug level.
     */
    private static final org.slf4j.Logger customLoginLogger = org.slf4j.LoggerFactory.getLogger("com.priritor.atlasplugins.samlsso.userauth.CustomLoginLogger");

    @Inject
    public JiraLoginHandler(JiraSamlSsoService samlSsoService,
                            AdditionalAuthenticationService additionalAuthenticationService,
                            AuthenticatorHook authenticatorHook,
                            PrincipalProvider principalProvider,
                            RunningConfiguration pluginConfiguration,
                            @ComponentImport TemplateRenderer renderer) {
        // The hook and the service also go to the superclass; local copies are kept because
        // doLogin calls them directly.
        super(samlSsoService, additionalAuthenticationService, authenticatorHook, principalProvider, pluginConfiguration, renderer);
        this.authenticatorHook = authenticatorHook;
        this.samlSsoService = samlSsoService;
    }

    @Override
    public void doLogin(final HttpServletRequest req,
                        final HttpServletResponse resp,
                        final PrincipalAndModified principalAndModified,
                        final String redirectUrl,
                        final AuthenticationTracker tracker,
                        final String sessionIndex,
                        final String nameId,
                        final String idpId)
            throws LoginHandlerException, IOException {

        // Field order is sessionIndex, nameId, idpId, trackerId, and the whole string is
        // URL-encoded as UTF-8; e.g. "s1###alice###idp1###42" becomes
        // "s1%23%23%23alice%23%23%23idp1%23%23%2342", since '#' encodes to %23.
        final String cookieValue = URLEncoder.encode(sessionIndex + COOKIEVALUESEPARATOR + nameId + COOKIEVALUESEPARATOR + idpId + COOKIEVALUESEPARATOR + tracker.getTrackerId(), "UTF-8");
        logger.debug("Cookie value {} length is {} chars and {} bytes", cookieValue, cookieValue.length(), cookieValue.getBytes().length);

        logger.debug("Adding Servicedesk-Cookie {}", SDCOOKIENAME);
        final Cookie cookie = new Cookie(SDCOOKIENAME, cookieValue);
        // Path "/" makes every path of the application receive the cookie; HttpOnly hides it from
        // scripts, and Secure follows the service's HTTPS setting so plain-HTTP setups still get
        // it back.
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setSecure(samlSsoService.isHttps());
        // Added before either branch, so the cookie is on the response even when authorisation
        // later fails and an exception is thrown.
        resp.addCookie(cookie);


        final Principal principal = principalAndModified.getPrincipal();

        // A user that was just modified is sent through the SSO servlet again so the changes take effect
        if (principalAndModified.isModifiedAndActive()) {
            // The token is looked up by user name and tracker, and the SSO servlet uses it to
            // resume the login for this user.
            String ssotoken = tokenStore.getSsoToken(principal.getName(), tracker);
            String urlForRedirect = samlSsoService.getRelativeBaseUrl() +
                    "/plugins/servlet/samlsso?ssoservlettoken=" + ssotoken;
            logger.debug("User is modified, redirecting again to have changes active {}", urlForRedirect);
            // No-cache headers keep the browser from reusing a cached redirect response.
            resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            resp.sendRedirect(urlForRedirect);
        } else {
            try {
                // Successfully found a matching principal. Authorise user and establish session:
                logger.debug("Trying to authorize user {}", principal.getName());
                // Remember-me comes from the running configuration, and the Service Desk flag is
                // derived from the redirect target.
                final boolean authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req,
                        resp,
                        principal,
                        pluginConfiguration.isSetRememberMeCookie(),
                        isServiceDeskLogin(redirectUrl),
                        tracker);
                // On a false result no redirect is sent; the tracker is marked FAILED and the
                // exception carries it for the caller.
                if (!authenticationSuccessful) {
                    tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
                    if (customLoginLogger.isDebugEnabled()) {
                        customLoginLogger.debug("Failed SSO login for user: {} tracker={}", principal.getName(), tracker.getTrackerId());
                    }
                    throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed, check if the user exists and has permission to access Jira.", tracker);
                } else {
                    // Redirects to the dashboard go through the plugin's own dashboard redirect servlet
                    String replacedRedirectUrl = redirectUrl;
                    if (redirectUrl.contains("/secure/Dashboard.jspa")) {
                        // String.replace swaps every occurrence of the dashboard path, not only
                        // the first.
                        replacedRedirectUrl = redirectUrl.replace("/secure/Dashboard.jspa", "/plugins/servlet/samlsso/redirectToDashboard");
                        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "redirecting query parameter to /plugins/servlet/samlsso/redirectToDashboard to workaround https://jira.atlassian.com/browse/JRASERVER-63278 (Error 404 when accessing Dashboard)");
                    }

                    // make sure the redirect URL is valid
                    String checkedRedirectUrl = replacedRedirectUrl;
                    try {
                        // The URI is built only to validate; the object is discarded and the
                        // original string is used.
                        new URI (replacedRedirectUrl);
                    } catch (URISyntaxException ex) {
                        // getIndex is the position where parsing failed, or -1 if unknown; e.g.
                        // "/browse/ABC-1?x=a b" fails at index 17, the space, and is cut to
                        // "/browse/ABC-1?x=a", while index 0 or -1 falls back to "/".
                        if (ex.getIndex()>0) {
                            checkedRedirectUrl=replacedRedirectUrl.substring(0, ex.getIndex());  // cut away the part where it breaks
                            logger.info("URL {} is invalid, truncating to {}", replacedRedirectUrl, checkedRedirectUrl);
                        } else {
                            logger.info("URL {} is invalid, replacing it with /", replacedRedirectUrl);
                            checkedRedirectUrl = "/";
                        }
                    }

                    logger.debug("Redirecting to {}", checkedRedirectUrl);
                    resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
                    resp.sendRedirect(checkedRedirectUrl);
                    // The status is set only after sendRedirect returns; if it throws IOException
                    // the tracker keeps its earlier status.
                    tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
                    if (customLoginLogger.isDebugEnabled()) {
                        customLoginLogger.debug("Successful SSO login for user: {} tracker={}", principal.getName(), tracker.getTrackerId());
                    }
                }
            } catch (AuthenticatorHookException e) {
                tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
                String message = e.getMessage();
                if (message == null) {
                    // When the hook exception has no message, the cause's class name and message
                    // are used instead.
                    message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
                }
                if (customLoginLogger.isDebugEnabled()) {
                    customLoginLogger.debug("Failed SSO login for user: {} tracker={}", principal.getName(), tracker.getTrackerId());
                }
                // The original exception is chained as the cause so its stack trace stays with the
                // login error.
                throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed: " + message, e, tracker);
            }
        }
    }

    @Override
    public boolean isServiceDeskLogin(String fullRedirectUrl) {
        // Plain substring test anywhere in the URL, query string included; e.g.
        // "/login?dest=/servicedesk/customer/portal/1" counts as a Service Desk login.
        return fullRedirectUrl.contains("/servicedesk/customer");
    }

}
