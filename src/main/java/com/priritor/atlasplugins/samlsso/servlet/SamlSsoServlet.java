/*
 * Serves the single sign-on entry point: after a license check and a readiness check, a request
 * either finishes a login by one-time token, is handed to the SAML wrapper when it carries a SAML
 * message, or starts a new login. A new login first finds or creates an authentication tracker,
 * which every later step updates with log entries and a status. It then handles
 * additional-authentication requests, works out the redirect target, and chooses an identity
 * provider from a request header, the "idp" or "entityID" parameters, a cookie, a selection page
 * or the default. The chosen provider's protocol decides whether SAML, OIDC or OAuth2 login
 * starts, while a negative provider id sends the browser to the non-SSO login page. The selection
 * is remembered in a cookie whose header text getCookieHeaderString builds.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.DefaultIdpSelector;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OidcSpecificHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;
import com.priritor.samlwrapper.api.tracker.TrackerIdGenerator;
import com.priritor.samlwrapper.osj.PerformanceTestHelper;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.impl.ClusterNodeInformation;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Marked for unrestricted access because this servlet serves the login flow itself, so requests
 * reach it before any user is authenticated.
 */
@Component
@UnrestrictedAccess
public class SamlSsoServlet extends BasicServlet
{

    private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

    private static final String UTF8 = "UTF-8";

    private static final String SET_COOKIE = "Set-Cookie";

    /**
     * Appended to the login URL without any encoding, so the value that follows must already be
     * URL-encoded; generateNossoLoginUrlForIdpSelectionPage is only given the encoded original
     * URL.
     */
    private static final String OS_DESTINATION_PART = "&os_destination=";

    /**
     * Only the presence of this parameter is checked, so "?additional" with an empty value still
     * starts the reauthentication branch.
     */
    public static final String ADDITIONAL_AUTHENTICATION_PARAMETER = "additional";

    public static final String PASSWORD_LINK = "passwordLink";

    public static final String LOGINURL = "loginurl";

    /**
     * When this parameter is absent the chosen IdP is stored in the cookie; when it is present,
     * the IdP is stored only if one of its values parses as true.
     */
    public static final String SAVE_IDP_SELECTION = "saveIdpSelection";

    /**
     * Names the target URL after login; it is also left out of the parameters that are passed
     * through to the identity provider.
     */
    public static final String REDIRECT_TO = "redirectTo";

    /**
     * Optional user hint: forwarded to OIDC providers and to SAML providers configured for it, or
     * used as os_username on the non-SSO login page.
     */
    private static final String LOGIN_HINT = "loginHint";

    private static final String DOMAIN_HINT = "domain_hint";

    private final LicenseChecker licenseChecker;

    private final LogoutHandler logoutHandler;

    private final LoginHandler loginHandler;

    private final AuthenticationTrackerRepository authenticationTrackerRepository;

    private final IdpByRequestHeaderSelector idpByRequestHeaderSelector;

    private final DefaultIdpSelector defaultIdpSelector;

    /**
     * Read once at construction and stamped into each request-info entry that is added to a
     * tracker.
     */
    private final String clusterNodeId;

    private static final String IDP_COOKIE_NAME = "selectedidp";

    /**
     * One year in seconds: 365 * 24 * 60 * 60 = 31,536,000, sent as the cookie's Max-Age.
     */
    private static final int IDP_COOKIE_LIFETIME = 365 * 24 * 60 * 60;

    /**
     * The 1000L makes the product a long; 31,536,000,000 ms is beyond the int maximum of
     * 2,147,483,647 and would overflow in int arithmetic.
     */
    private static final long IDP_COOKIE_LIFETIME_MILLIS = IDP_COOKIE_LIFETIME * 1000L;

    private static final long serialVersionUID = 1L;

    /**
     * The service and renderer go to BasicServlet, which exposes them as samlSsoService and
     * renderer; the cluster node id is fetched once here rather than on each request.
     */
    @Inject
    public SamlSsoServlet (SamlSsoService samlSsoService, LicenseChecker licenseChecker, LoginHandler loginHander,
        LogoutHandler logoutHandler, AuthenticationTrackerRepository authenticationTrackerRepository,
        @ComponentImport TemplateRenderer renderer,
        IdpByRequestHeaderSelector idpByRequestHeaderSelector, DefaultIdpSelector defaultIdpSelector,
        ClusterNodeInformation clusterNodeInformation)
    {
        super(samlSsoService, renderer);
        this.licenseChecker = licenseChecker;
        loginHandler = loginHander;
        this.logoutHandler = logoutHandler;
        this.authenticationTrackerRepository = authenticationTrackerRepository;
        this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
        this.defaultIdpSelector = defaultIdpSelector;
        clusterNodeId = clusterNodeInformation.getNodeId();
    }

    /**
     * The order of the checks matters: license, readiness, token login, then incoming SAML
     * messages, and only when none of these ends the request does a new login begin.
     */
    @Override
    public void processRequest (@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp)
        throws ServletException, IOException
    {
        PerformanceTestHelper.log("Incoming Request");
        ProgressLogger.log("Incoming request to SamlSsoServlet");

        // If we detect Cross-Site-Scripting, revert to block instead of sanitizing.
        resp.setHeader("X-XSS-Protection", "1; mode=block");
        // Do not let the browser sniff content type.
        resp.setHeader("X-Content-Type-Options", "nosniff");

        final LicenseStatus lc = licenseChecker.checkLicense();
        // An unlicensed state blocks requests only when the license is enforced; otherwise
        // processing continues.
        if (!lc.isLicensed() && lc.isEnforced())
        {
            sendError(resp, null, lc.getMessage(), null);
            return;
        }

        if (!samlSsoService.isReady())
        {
            sendError(resp, null, "SAML SingleSignOn is not initialized, check the configuration", null);
            return;
        }

        // The first TrackerIdGenerator.ID_LENGTH characters of the token are the tracker id; a
        // token shorter than that makes substring throw StringIndexOutOfBoundsException.
        final String ssoToken = req.getParameter("ssoservlettoken");

        final boolean rememberMe = req.getParameter("rememberme") != null;

        if (ssoToken != null)
        {
            // retrieve the tracker
            final String trackerId = ssoToken.substring(0, TrackerIdGenerator.ID_LENGTH);
            if (logger.isDebugEnabled())
            {
                logger.debug("Extracted tracker id {} from token", StringUtil.sanitize(trackerId));
            }

            ProgressLogger.log("Found ssotoken", trackerId);

            if (authenticationTrackerRepository.has(trackerId))
            {
                final AuthenticationTracker trackerForTokenAuth = authenticationTrackerRepository.get(trackerId, false);

                if (logger.isDebugEnabled())
                {
                    logger.debug("Authenticating user by SSO-Token");
                }
                // Request info is recorded before authenticating, so the tracker holds the request
                // even when token login fails.
                trackerForTokenAuth.add(Utils.createRequestInfo(req, clusterNodeId));
                try
                {
                    // On success the login handler is left to write the response; on failure the
                    // tracker is marked FAILED and an error page is sent.
                    loginHandler.authenticateByToken(req, resp, ssoToken, rememberMe, trackerForTokenAuth);
                }
                catch (SamlAuthenticationException e)
                {
                    trackerForTokenAuth.setStatus(Status.FAILED);
                    sendError(resp, null, "User Login by Token failed: " + e.getMessage(), e);
                }
            }
            else
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("No tracker found for id {} while executing token authentication",
                        StringUtil.sanitize(trackerId));
                }
                sendError(resp, null, "No tracker found for token authentication", null);
                return;
            }

            // The token branch always returns here, so token requests never reach SAML message
            // handling or a new login.
            return;
        }

        final SAMLWrapper samlWrapper = samlSsoService.getSamlWrapper();

        try
        {
            // A true result means the wrapper consumed a SAML message and wrote the response;
            // false means there was none, and a new login starts below.
            final boolean hadSAMLMessage = samlWrapper.handleSAMLMessage(req, resp, loginHandler, logoutHandler,
                clusterNodeId);
            if (hadSAMLMessage)
            {
                logger.debug("handleSAMLMessage returned true, we're done here");
                return;
            }

        }
        catch (SAMLWrapperException e)
        {
            // The three catch blocks follow the same pattern: if the exception carries an
            // AuthenticationTracker it is marked FAILED and given the request info; the instanceof
            // test also skips a null tracker.
            if (e.getTracker() instanceof AuthenticationTracker)
            {
                final AuthenticationTracker tracker = (AuthenticationTracker)e.getTracker();
                tracker.setStatus(Status.FAILED);
                tracker.add(Utils.createRequestInfo(req, clusterNodeId));
            }

            logger.debug("SAMLWrapper threw exception", e);
            // This sendError overload also receives the SAML status message taken from the
            // exception.
            sendError(resp, null, "SAML-Login failed: " + e.getMessage(), e.getStatusMessage(), e);
            return;
        }
        catch (final LoginHandlerException e)
        {
            if (e.getTracker() instanceof AuthenticationTracker)
            {
                final AuthenticationTracker tracker = (AuthenticationTracker)e.getTracker();
                tracker.setStatus(Status.FAILED);
                tracker.add(Utils.createRequestInfo(req, clusterNodeId));
            }

            sendError(resp, null, "User Login failed: " + e.getMessage(), e);
            return;
        }
        catch (final LogoutHandlerException e)
        {
            if (e.getTracker() instanceof AuthenticationTracker)
            {
                final AuthenticationTracker tracker = (AuthenticationTracker)e.getTracker();
                tracker.setStatus(Status.FAILED);
                tracker.add(Utils.createRequestInfo(req, clusterNodeId));
            }

            sendError(resp, null, "User Logout failed: " + e.getMessage(), e);
            return;
        }

        // A tracker id in the request continues an existing flow, such as the links that the
        // selection pages build with "?tracker=".
        final String trackerIdFromParameter = req.getParameter("tracker");

        AuthenticationTracker tracker;

        if (trackerIdFromParameter != null)
        {
            if (authenticationTrackerRepository.has(trackerIdFromParameter))
            {
                tracker = authenticationTrackerRepository.get(trackerIdFromParameter, false);

                if (logger.isDebugEnabled())
                {
                    logger.debug("Retrieved tracker with id {} from parameter {}",
                        StringUtil.sanitize(tracker.getTrackerId()), "tracker");
                }
            }
            else
            {
                // An unknown id leads to a fresh tracker instead of an error page, so the login
                // still goes ahead.
                tracker = authenticationTrackerRepository.create();

                tracker.add(logger, Level.WARNING, "Created new tracker because the id {} was not found.",
                    tracker.getTrackerId());
            }
        }
        else
        {
            tracker = authenticationTrackerRepository.create();
            logger.debug("Created new tracker with Id {}", tracker.getTrackerId());
        }

        // Every tracker that reaches this point, reused or new, gets the request info of the
        // current request.
        tracker.add(Utils.createRequestInfo(req, clusterNodeId));

        // Both hints are sanitized once here and used by the reauthentication branch and by the
        // normal login below.
        final String loginHintValue = StringUtil.sanitize(req.getParameter(LOGIN_HINT));
        final String domainHintValue = StringUtil.sanitize(req.getParameter(DOMAIN_HINT));

        if (req.getParameterMap().containsKey(ADDITIONAL_AUTHENTICATION_PARAMETER))
        {
            tracker.add(logger, Level.INFO, "Requesting additional authentication");
            ProgressLogger.log("Requesting additional authentication", tracker);
            // getSession(false) does not create a session; reauthentication relies on an existing
            // session that holds the identityProvider attribute.
            final HttpSession session = req.getSession(false);
            if (session == null)
            {
                tracker.add(logger, Level.ERROR, "WebSudo: Looks like there is no session to be confirmed");
                return;
            }

            // The session stores the entity id of the provider the user logged in with, and it is
            // used to look up that provider's running configuration.
            final String idpEntityId = (String)session.getAttribute("identityProvider");
            if (idpEntityId == null)
            {
                tracker.add(logger, Level.ERROR, "WebSudo: No idp id");
                return;
            }
            final CommonRunningIdpConfiguration commonRunningIdpConfiguration = samlSsoService.getRunningConfiguration()
                .getRunningIdpConfiguration(idpEntityId);
            if (commonRunningIdpConfiguration == null)
            {
                sendError(resp, null, "Could not retrieve config for reauthentication", null);
                return;
            }

            final ProtocolType protocolType = commonRunningIdpConfiguration.getProtocolType();

            // For SAML, the wrapper requests additional authentication with the absolute SSO URL
            // as the endpoint the response returns to.
            if (protocolType == ProtocolType.SAML)
            {
                try
                {
                    samlWrapper.requestAdditionalAuthentication(req, resp, samlSsoService.getAbsoluteSsoURL(), tracker);
                }
                catch (final SAMLWrapperException e)
                {
                    tracker.setStatus(Status.FAILED);
                    sendError(resp, null, "Requesting additional authentication failed: " + e.getMessage(), e);
                }
                return;
            }
            else if (protocolType == ProtocolType.OIDC)
            {
                // Unlike the normal OIDC login further down, this call passes an extra true
                // argument.
                OidcSpecificHelpers.initiateLogin((OidcRunningIdpConfiguration)commonRunningIdpConfiguration, resp,
                    samlSsoService.getAbsoluteBaseUrl(), tracker, true, loginHintValue, domainHintValue);
                return;
            }
            else
            {
                // Protocols other than SAML and OIDC only get an error entry, and execution
                // continues into the regular login handling below.
                tracker.add(logger, Level.ERROR, "Not supported protocol for websudo: {}", tracker.getProtocolType());
            }

        }

        final String notificationEmail = req.getParameter("notify");
        if (notificationEmail != null)
        {
            // The notification address is used only if it is in the configured list of allowed
            // addresses; otherwise only a warning is recorded.
            if (samlSsoService.getRunningConfiguration().getAllowedNotificationEmailAddresses()
                .contains(notificationEmail))
            {
                tracker.add(logger, Level.INFO, "State changes are emailed to {}", notificationEmail);
                tracker.setNotificationMail(notificationEmail);
            }
            else
            {
                tracker.add(logger, Level.WARNING,
                    "Notification address {} is not on the whitelist, no notification emails will be sent",
                    notificationEmail);
            }
        }

        final String defaultRedirectUrl = runningConfiguration.getDefaultRedirectUrl();

        String originalUrl = req.getParameter(REDIRECT_TO);
        // The literal text "null" is treated like a missing parameter and replaced by the
        // configured default.
        if (originalUrl == null || originalUrl.equals("null"))
        {
            logger.debug("No original URL in request, using {}", defaultRedirectUrl);
            originalUrl = defaultRedirectUrl;
        }

        // A target of the logout servlet or the logged-out page is replaced by the default, so a
        // fresh login does not land on those pages.
        if (originalUrl.equals("/plugins/servlet/samlsso/logout")
            || originalUrl.equals("/plugins/servlet/samlsso/loggedoutpage"))
        {
            logger.debug("Found {} in redirectTo, using {} instead.", originalUrl, defaultRedirectUrl);
            originalUrl = defaultRedirectUrl;
        }

        // Only spaces are encoded here; for example "/display/My Space" becomes
        // "/display/My%20Space", and other characters stay as they are.
        if (originalUrl.contains(" "))
        {
            originalUrl = originalUrl.replace(" ", "%20");
        }

        // Stored before any branch runs, so each later path and the tracker's records have the
        // final target.
        tracker.setOriginalUrl(originalUrl);

        logger.debug("Original url is {}", originalUrl);

        // A user already in the session skips IdP selection; the status becomes SESSION_PRESENT
        // after the redirect has been sent.
        if (samlSsoService.isLoggedInUser(req))
        {
            ProgressLogger.log("There is a user in the session, redirecting", tracker);
            tracker.add(logger, Level.DEBUG, "There is already a user in this session, just redirecting to {}",
                originalUrl);
            final String redirectURL = samlSsoService.getRedirectURL(req, originalUrl, tracker);

            logger.debug("Redirect URL is {}", redirectURL);

            tracker.setFullRedirectUrl(redirectURL);
            // The no-cache headers keep browsers from caching the redirect, so the next request
            // reaches the servlet again.
            resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            resp.sendRedirect(redirectURL);
            tracker.setStatus(Status.SESSION_PRESENT);
            return;
        }

        // Forces the selection page with no preselected IdP (0), whatever the cookie or the
        // configuration says.
        if (req.getParameter("selectidp") != null)
        {
            tracker.add(logger, Level.DEBUG, "selectidp parameter is present, rendering selection page");
            sendIdpSelectionPage(resp, originalUrl, 0, tracker);
            return;
        }

        if (req.getParameter("idpbyemail") != null)
        {
            tracker.add(logger, Level.DEBUG, "idpbyemail parameter is present, rendering selection by email page");
            sendIdpSelectionByEmailPage(resp, originalUrl, 0, tracker);
            return;
        }

        // The sign of idpid drives the rest: a positive value names an IdP, zero means none has
        // been chosen yet, and a negative value sends the browser to the non-SSO login page.
        int idpid = 0;

        int idpidFromCookie = 0;

        final String idpIdString = req.getParameter("idp");
        final String idpEntityIdString = req.getParameter("entityID");

        // Later assignments win: the header selector goes first, then "idp", then "entityID". For
        // example, a header choice of 2, idp=5 and the entity id of IdP 7 end up as 7.
        idpid = idpByRequestHeaderSelector.selectIdpByRequestHeader(req, tracker);

        if (idpIdString != null)
        {

            try
            {
                // Surrounding whitespace is tolerated, so " 3 " gives 3, and "-1" gives -1 and
                // leads to the non-SSO login page; text such as "abc" marks the tracker FAILED and
                // sends an error page.
                idpid = Integer.parseInt(idpIdString.trim());
            }
            catch (final NumberFormatException e)
            {
                tracker.add(logger, Level.DEBUG, "IDP id '{}' is invalid", idpIdString);
                tracker.setStatus(Status.FAILED);
                sendError(resp, null, "IDP id '" + idpIdString + "' is invalid", e);
                return;
            }
        }

        // An entity id that matches no configuration is ignored silently, and the earlier value of
        // idpid stays.
        if (idpEntityIdString != null && !idpEntityIdString.trim().isEmpty())
        {
            final CommonRunningIdpConfiguration selectedIdpConfig = runningConfiguration
                .getRunningIdpConfiguration(idpEntityIdString);
            if (selectedIdpConfig != null)
            {
                idpid = selectedIdpConfig.getId();
                if (logger.isDebugEnabled())
                {
                    logger.debug("Selecting idp id {} from entityid-parameter {}", idpid,
                        StringUtil.sanitize(idpEntityIdString));
                }
            }
        }

        if (idpid > 0)
        {
            // The cookie is only written for a positive id, so the selected IdP becomes the
            // preselected entry on later visits.
            if (shouldStoreSelectedIdPInCookie(req))
            {
                tracker.add(logger, Level.DEBUG, "Storing selected IdP {} in cookie {}", idpid, IDP_COOKIE_NAME);

                // The cookie is scoped to the relative canonical base URL, and the Secure flag is
                // added only when the service reports HTTPS.
                final String setCookieString = getCookieHeaderString(String.valueOf(idpid),
                    samlSsoService.isHttps(), false, samlSsoService.getRelativeCanonicalBaseUrl());
                resp.addHeader(SET_COOKIE, setCookieString);
                logger.debug("processRequest() - New selectedIdp cookie was just set: {}", setCookieString);
            }
            else
            {
                tracker.add(logger, Level.DEBUG, "Selected IdP {} is not stored in cookie", idpid);
            }
        }
        else if (idpid == 0)
        {
            // The cookie is consulted only when nothing picked an IdP; the first cookie with the
            // matching name is used, and the loop stops there.
            final Cookie[] cookies = req.getCookies();

            if (cookies != null)
            {
                for (final Cookie cookie : cookies)
                {
                    if (cookie.getName().equals(IDP_COOKIE_NAME))
                    {
                        if (cookie.getValue() != null)
                        {
                            try
                            {
                                idpidFromCookie = Integer.parseInt(cookie.getValue());
                                tracker.add(logger, Level.DEBUG, "Found idp {} in cookie", idpidFromCookie);
                            }
                            catch (final NumberFormatException e)
                            {
                                // An unparseable value, such as the empty value the selection
                                // pages write, falls back to 0, which means no previous choice.
                                tracker.add(logger, Level.DEBUG,
                                    "Cookie value {} is not parseable, setting id to 0.", cookie.getValue());
                                idpidFromCookie = 0;
                            }
                        }
                        break;
                    }
                }
            }

            // Precedence: the selection page comes first, then the selection-by-email page, then
            // the default IdP; only the email case can take over the cookie value directly.
            if (runningConfiguration.isEnableIdPSelection())
            {
                sendIdpSelectionPage(resp, originalUrl, idpidFromCookie, tracker);
                return;
            }
            else if (runningConfiguration.isEnableIdPSelectionByEmailAddress())
            {
                // The email page is skipped only when the cookie holds an id and the configuration
                // does not force the page; for example, cookie 3 with the flag off continues with
                // idpid 3.
                if (idpidFromCookie == 0 || runningConfiguration.isShowSelectionPageWhenEmailCookie())
                {
                    sendIdpSelectionByEmailPage(resp, originalUrl, idpidFromCookie, tracker);
                    return;
                }

                idpid = idpidFromCookie;

                tracker.add(logger, Level.DEBUG, "Skipping IdP by email page, found IdP {} in Cookie", idpidFromCookie);
            }
            else
            {
                idpid = defaultIdpSelector.getDefaultIdPId();
                tracker.add(logger, Level.DEBUG, "Using default IdP {}", idpid);
            }
        }

        if (idpid < 0)
        {
            // HttpUrl.parse returns null for text it cannot parse as an HTTP URL, which is turned
            // into a runtime exception instead of a redirect.
            final HttpUrl loginUrl = HttpUrl.parse(samlSsoService.getAbsoluteNoSsoUrl());
            if (loginUrl == null)
            {
                throw new SAMLSSORuntimeException(
                    "Failed to parse no sso login page URL from " + samlSsoService.getAbsoluteNoSsoUrl(), null);
            }

            final HttpUrl.Builder loginUrlBuilder = loginUrl.newBuilder();

            // addQueryParameter encodes the value itself, so the raw original URL is passed here,
            // unlike the concatenation used for the selection pages.
            loginUrlBuilder.addQueryParameter("os_destination", originalUrl);

            // The login hint fills os_username only when it is non-blank and the configuration
            // allows sending the address to the login page.
            if (loginHintValue != null && !loginHintValue.trim().isEmpty()
                && runningConfiguration.isSendEmailAddressToLoginPage())
            {
                loginUrlBuilder.addQueryParameter("os_username", loginHintValue);
            }

            tracker.add(logger, Level.DEBUG, "Idpid is {}, redirecting to login URL {}", idpid, loginUrl);

            tracker.setStatus(Status.LOGIN_PAGE);

            resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            ProgressLogger.log("Redirecting to login", tracker);
            resp.sendRedirect(loginUrlBuilder.build().toString());

        }
        else
        {

            // Every other request parameter is passed to the login call with its name and value
            // HTML-encoded; getParameter returns only the first value of a parameter that has
            // several.
            final Enumeration<?> paramNames = req.getParameterNames();
            final Map<String, String> paramMap = new HashMap<>();

            while (paramNames.hasMoreElements())
            {
                final String paramName = (String)paramNames.nextElement();
                final String encodedParamName = Encode.forHtml(paramName);

                // Skip special parameters
                if (paramName.equals(REDIRECT_TO) || paramName.equals("idp") || paramName.equals("tracker")
                    || paramName.equals(SAVE_IDP_SELECTION) || paramName.equals(LOGIN_HINT))
                {
                    continue;
                }

                // Get parameter value
                final String paramValue = req.getParameter(paramName);

                final String encodedParamValue = Encode.forHtml(paramValue);
                // Store parameter name/value in hash map
                tracker.add(logger, Level.DEBUG, "Passing through encoded parameter {}, encoded value '{}'",
                    encodedParamName, encodedParamValue);
                paramMap.put(encodedParamName, encodedParamValue);
            }

            // An id with no matching configuration falls back to the first running configuration,
            // and an error page is sent only when none exists.
            CommonRunningIdpConfiguration idpConfig = runningConfiguration.getRunningIdpConfiguration(idpid);

            if (idpConfig == null)
            {
                logger.debug("Using default IdP configuration");
                idpConfig = runningConfiguration.getFirstRunningIdpConfiguration();
                if (idpConfig == null)
                {
                    sendError(resp, null, "Initiating SAML Single Sign on failed, no valid IDP configuration available.",
                        null);
                    return;
                }
            }

            // The tracker's protocol type is set before each protocol branch starts its login;
            // IN_PROGRESS is set here only on the SAML path.
            if (idpConfig.getProtocolType() == ProtocolType.SAML)
            {
                try
                {
                    tracker.setProtocolType(ProtocolType.SAML);
                    tracker.setStatus(Status.IN_PROGRESS);
                    // The login hint is forwarded only when this IdP's configuration asks for it,
                    // under the parameter name that the configuration supplies.
                    if (idpConfig.shouldSendLoginHint())
                    {
                        samlWrapper.initiateLogin(req, resp, idpConfig.getIdpId(), originalUrl, paramMap,
                            samlSsoService.getAbsoluteSsoURL(), tracker, idpConfig.getLoginHintParameterName(),
                            loginHintValue);
                    }
                    else
                    {
                        samlWrapper.initiateLogin(req, resp, idpConfig.getIdpId(), originalUrl, paramMap,
                            samlSsoService.getAbsoluteSsoURL(), tracker, null, null);
                    }

                }
                catch (final SAMLWrapperException e)
                {
                    tracker.setStatus(Status.FAILED);
                    tracker.add(e);

                    sendError(resp, null, "Initiating SAML Single Sign on failed: " + e.getMessage(), e);
                }
            }
            else if (idpConfig.getProtocolType() == ProtocolType.OIDC)
            {
                // The OIDC and OAuth2 branches catch every Exception, so any failure ends with a
                // FAILED tracker and an error page instead of propagating.
                try
                {
                    tracker.setProtocolType(ProtocolType.OIDC);
                    OidcSpecificHelpers.initiateLogin((OidcRunningIdpConfiguration)idpConfig, resp,
                        samlSsoService.getAbsoluteBaseUrl(), tracker, loginHintValue, domainHintValue);
                }
                catch (final Exception e)
                {
                    tracker.setStatus(Status.FAILED);
                    tracker.add(e);

                    sendError(resp, null, "Initiating OIDC Single Sign on failed: " + e.getMessage(), e);
                }
            }
            else if (idpConfig.getProtocolType() == ProtocolType.OAU2)
            {
                try
                {
                    tracker.setProtocolType(ProtocolType.OAU2);
                    OAuth2SpecificHelpers.initiateLogin((OAuth2RunningIdpConfiguration)idpConfig, resp,
                        samlSsoService.getAbsoluteBaseUrl(), tracker);
                }
                catch (final Exception e)
                {
                    tracker.setStatus(Status.FAILED);
                    tracker.add(e);
                    sendError(resp, null, "Initiating OAuth2/Social Login failed: " + e.getMessage(), e);
                }
            }
            else
            {
                sendError(resp, null, "Unknown Idp config encountered, was: " + idpConfig.getClass(), null);
            }
        }
    }

    /**
     * Returns true when the parameter is missing or has no values; otherwise true if any value
     * parses as true, ignoring case. For example, "saveIdpSelection=false" gives false, while
     * "saveIdpSelection=no&saveIdpSelection=TRUE" gives true.
     */
    private static boolean shouldStoreSelectedIdPInCookie(@Nonnull final HttpServletRequest httpServletRequest)
    {
        final String[] values = httpServletRequest.getParameterValues(SAVE_IDP_SELECTION);
        if (values == null || values.length == 0)
        {
            return true;
        }

        return Arrays.stream(values).anyMatch(Boolean::parseBoolean);
    }

    /**
     * Renders the email-based IdP selection page, with lastIdpId (possibly 0) offered as the last
     * used provider, and writes the HTML straight to the response.
     */
    private void sendIdpSelectionByEmailPage (final HttpServletResponse response, String originalUrl,
        final int lastIdpId, final AuthenticationTracker tracker) throws IOException
    {
        tracker.add(logger, Level.DEBUG, "Sending IdP selection by email page");
        ProgressLogger.log("Sending IdP by email page", tracker);
        tracker.setStatus(Status.IDP_SELECTION);
        // Encoded once here; every URL built below concatenates this encoded form directly.
        originalUrl = URLEncoder.encode(originalUrl, UTF8);

        // Writes the selection cookie with an empty value, which the cookie parsing in
        // processRequest later reads as 0 after NumberFormatException, so a new choice has to be
        // made.
        final String setCookieString = getCookieHeaderString("", samlSsoService.isHttps(), false,
            samlSsoService.getRelativeCanonicalBaseUrl());
        response.addHeader(SET_COOKIE, setCookieString);
        response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        logger.debug("sendIdpSelectionByEmailPage() - New selectedIdp cookie was just set: {}", setCookieString);

        final Map<String, Object> ctx = new HashMap<>();

        // This URL holds the literal text IDPID where an id would go, while lastSsourl carries the
        // concrete lastIdpId.
        final String ssourl = samlSsoService.getRelativeInitiateSSOUrl() + "?tracker="
            + tracker.getTrackerId() + "&idp=IDPID&redirectTo=" + originalUrl;

        final String lastSsourl = samlSsoService.getRelativeInitiateSSOUrl() + "?tracker="
            + tracker.getTrackerId() + "&idp=" + lastIdpId + "&redirectTo=" + originalUrl;

        final String loginUrl = generateNossoLoginUrlForIdpSelectionPage(originalUrl);

        // With non-SSO login disabled the template gets an empty password link and no loginurl
        // entry.
        if (runningConfiguration.isNossoEnabled())
        {
            ctx.put(LOGINURL, loginUrl);
            ctx.put(PASSWORD_LINK, loginUrl);
        }
        else
        {
            ctx.put(PASSWORD_LINK, "");
        }

        // A custom script is put in the context only when the configured text is not blank.
        if (runningConfiguration.getIdpByEmailPageJavaScript() != null
            && !runningConfiguration.getIdpByEmailPageJavaScript().trim().isEmpty())
        {
            ctx.put("pageScript", runningConfiguration.getIdpByEmailPageJavaScript());
        }

        ctx.put("ssourl", ssourl);
        ctx.put("lastSsourl", lastSsourl);
        ctx.put("lastidp", lastIdpId);

        // A JSON text with a single key pointing at the REST endpoint used for the email-domain
        // lookup; checkEmailDomainUrl carries the same URL as plain text.
        ctx.put("emailDomainMap",
            "{\"__emailDomainCheck\":\"" + samlSsoService.getRelativeBaseUrl()
                + "/rest/samlsso-admin/1.0/idpByEmail/\"}");

        ctx.put("checkEmailDomainUrl",
            samlSsoService.getRelativeBaseUrl() + "/rest/samlsso-admin/1.0/idpByEmail/");

        response.setContentType("text/html;charset=utf-8");

        final String template = runningConfiguration.getIdpByEmailPageTemplate();

        // The template is the configured template text, and the result is passed through
        // unescapeHTML before it is written.
        String result = renderer.renderFragment(template, ctx);

        result = com.priritor.atlasplugins.samlsso.Utils.unescapeHTML(result);

        if (logger.isDebugEnabled())
        {
            logger.debug("### Rendered IdP by Email page: {}", result);
        }

        ProgressLogger.log("Writing to response", tracker);

        response.getWriter().write(result);
    }

    /**
     * Renders the IdP list page: each configured IdP gets its own start URL, and the one whose id
     * equals idpFromCookie is offered as preselected.
     */
    private void sendIdpSelectionPage (final HttpServletResponse resp, String originalUrl, final int idpFromCookie,
        final AuthenticationTracker tracker) throws IOException
    {
        tracker.add(logger, Level.DEBUG, "Sending IdP selection page");
        ProgressLogger.log("Sending IdP selection page", tracker);
        tracker.setStatus(Status.IDP_SELECTION);

        // Encoded for the per-IdP URLs and decoded again later, so the template receives the plain
        // redirectTo value.
        originalUrl = URLEncoder.encode(originalUrl, UTF8);

        final String setCookieString = getCookieHeaderString("", samlSsoService.isHttps(), false,
            samlSsoService.getRelativeCanonicalBaseUrl());
        resp.addHeader(SET_COOKIE, setCookieString);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        logger.debug("sendIdpSelectionPage() - New selectedIdp cookie was just set: {}", setCookieString);

        final String fragment = runningConfiguration.getIdpSelectionPageTemplate();

        final Map<String, Object> ctx = new HashMap<>();

        final String loginUrl = generateNossoLoginUrlForIdpSelectionPage(originalUrl);

        if (runningConfiguration.isNossoEnabled())
        {
            ctx.put(LOGINURL, loginUrl);
            ctx.put(PASSWORD_LINK, loginUrl);
        }
        else
        {
            ctx.put(PASSWORD_LINK, "");
        }

        ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());

        String idpUrlFromCookie = null;

        String nameFromCookie = null;

        String descriptionFromCookie = null;

        final List<IdPForSelection> selectionList = new ArrayList<>();

        for (final CommonRunningIdpConfiguration current : runningConfiguration.getRunningIdPConfigurations())
        {
            // Each link brings back the current tracker id, so the follow-up request continues
            // this tracker instead of creating a new one.
            final String idpurl = samlSsoService.getRelativeInitiateSSOUrl() + "?tracker="
                + tracker.getTrackerId() + "&idp=" + current.getId() + "&redirectTo=" + originalUrl;
            final IdPForSelection idPForSelection = new IdPForSelection(idpurl, current.getName(),
                current.getDescription(), current.getId(), current.getWeight());
            selectionList.add(idPForSelection);

            // When several configurations share the cookie id, the last one in iteration order
            // wins; a null description becomes an empty string.
            if (current.getId() == idpFromCookie)
            {
                idpUrlFromCookie = idpurl;
                nameFromCookie = current.getName();
                descriptionFromCookie = current.getDescription() == null ? "" : current.getDescription();
            }
        }

        // Copies are sorted so that the template gets three orderings: configuration order, by
        // weight and by name; selectionList itself stays unsorted.
        final List<IdPForSelection> idpsByWeight = new ArrayList<>(selectionList);
        idpsByWeight.sort(IdPForSelection.BY_WEIGHT);

        final List<IdPForSelection> idpsByName = new ArrayList<>(selectionList);
        idpsByName.sort(IdPForSelection.BY_NAME);

        ctx.put("idps", selectionList);
        ctx.put("idpsByWeight", idpsByWeight);
        ctx.put("idpsByName", idpsByName);
        ctx.put("trackerId", tracker.getTrackerId());

        ctx.put(REDIRECT_TO, URLDecoder.decode(originalUrl, UTF8));

        ctx.put("selectedUrl", idpUrlFromCookie);
        ctx.put("selectedName", nameFromCookie);
        ctx.put("selectedDescription", descriptionFromCookie);

        // True only when the cookie id matched a configured IdP; otherwise the three selected
        // entries stay null.
        ctx.put("idpSelected", idpUrlFromCookie != null);

        tracker.add(logger, Level.DEBUG, "Last selected idp is {}", nameFromCookie);

        resp.setContentType("text/html;charset=utf-8");

        String result = renderer.renderFragment(fragment, ctx);

        result = com.priritor.atlasplugins.samlsso.Utils.unescapeHTML(result);

        ProgressLogger.log("Writing to response", tracker);

        resp.getWriter().write(result);
    }

    /**
     * Expects an already URL-encoded originalUrl, because it is appended to the login URL without
     * encoding.
     */
    @Nonnull
    private String generateNossoLoginUrlForIdpSelectionPage (final String originalUrl)
    {
        String loginUrl = samlSsoService.getRelativeNossoLoginPageUrl() + OS_DESTINATION_PART
            + originalUrl;

        // Special handling for Jira Service Desk portal URLs
        if (samlSsoService.isJiraServiceDesk() && originalUrl.contains("%2Fportal%2"))
        {
            loginUrl = samlSsoService.getRelativeBaseUrl()
                + "/servicedesk/customer/user/login?nosso&destination=" + originalUrl
                .replaceFirst("%2Fservicedesk%2Fcustomer%2F", "");
        }

        return loginUrl;
    }

    /**
     * Builds a raw Set-Cookie header for the selectedidp cookie; with isExpired the Expires value
     * is the epoch and Max-Age is 0, otherwise both lie one year ahead. Each call in this class
     * passes false.
     */
    private static String getCookieHeaderString (final String selectedIdp, final boolean isHTTPS,
        final boolean isExpired, final String path)
    {

        // A new SimpleDateFormat is built on each call because the class is not thread-safe; the
        // day and month names follow the JVM default locale.
        final DateFormat dateFormatGMT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
        dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));

        String expireDateGMTString;

        if (isExpired)
        {
            final Date expireDate = new Date(0);
            expireDateGMTString = dateFormatGMT.format(expireDate);
        }
        else
        {
            final Date expireDate = new Date(System.currentTimeMillis() + IDP_COOKIE_LIFETIME_MILLIS);
            expireDateGMTString = dateFormatGMT.format(expireDate);
        }

        String maxAgeString = "0";

        if (!isExpired)
        {
            maxAgeString = String.valueOf(IDP_COOKIE_LIFETIME);
        }

        // The Secure attribute is added only for HTTPS, so over plain HTTP the browser still
        // stores and returns the cookie.
        String isSecureString = " Secure; ";

        if (!isHTTPS)
        {
            isSecureString = "";
        }

        // For an id of 3, the path "/app" and HTTPS, this gives "selectedidp=3;path=/app;
        // Max-Age=31536000 ;Expires=<GMT date> ;  Secure; HttpOnly".
        return IDP_COOKIE_NAME + "=" + selectedIdp + ";path=" + path + "; Max-Age=" + maxAgeString + " ;Expires="
            + expireDateGMTString + " ; " + isSecureString + "HttpOnly";
    }
}
