/*
 * Sends anonymous Jira Service Management customer-portal requests to the SAML SSO servlet unless
 * one of a chain of exemption checks lets them through. doFilter marks the request so a second
 * pass goes straight down the chain, then runs the checks in a fixed order. Each check returns
 * true only after it has either passed the request on or written a response itself, so nothing
 * after it may touch the response. checkLogout also carries out SAML single logout from a login
 * cookie. If no check applies, the portal id read from the URI decides, through
 * RedirectServiceDeskUtil, whether the browser goes to the samlsso servlet with an encoded
 * redirectTo target.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.SingleLogoutService;
import com.priritor.atlasplugins.samlsso.SingleLogoutServiceException;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.servlet.RedirectServiceDeskUtil;
import com.priritor.atlasplugins.samlsso.jira.userauth.JiraServiceDeskLogoutHandler;
import com.priritor.atlasplugins.samlsso.servlet.ServletUtil;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@UnrestrictedAccess
public class RedirectServiceDeskLoginToSsoFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(RedirectServiceDeskLoginToSsoFilter.class);

    /**
     * Request attribute key; the class name prefix keeps it apart from other attributes, and only
     * its presence is tested, not its value.
     */
    private static final String ALREADY_FILTERED = RedirectServiceDeskLoginToSsoFilter.class.getName() + "_already_filtered";
    /**
     * Used to build redirect destinations and also stripped from configured non-SSO destinations,
     * which are compared with the shorter destination query value.
     */
    private static final String SERVICE_DESK_PREFIX = "/servicedesk/customer/";
    private static final String DESTINATION = "destination";
    private static final String UTF_8 = "UTF-8";
    private static final String LOGOUT = "logout";

    private final SamlSsoService samlSsoService;
    private final RunningConfiguration pluginConfiguration;
    private final LicenseChecker licenseChecker;
    private final SingleLogoutService singleLogoutService;
    /**
     * Built here from the injected service and configuration rather than injected itself; it is
     * only handed to the single logout service in checkLogout.
     */
    private final JiraServiceDeskLogoutHandler logoutHandler;
    private final AuthenticationTrackerRepository trackerRepository;
    private final TemplateRenderer templateRenderer;
    private final RedirectServiceDeskUtil redirectServicedeskUtil;

    /**
     * Only a numeric portal id is captured, and readPortalFromURI uses matches(), so the whole URI
     * must fit; "/servicedesk/customer/portal/3/user/login" yields "3", while a URI with a context
     * path in front of /servicedesk does not match.
     */
    private static final Pattern PORTAL_PATTERN = Pattern.compile("/servicedesk/customer/portal/(\\d+)/user/login");

    @Inject
    public RedirectServiceDeskLoginToSsoFilter(final RedirectServiceDeskUtil redirectServicedeskUtil, final SamlSsoService samlSsoService,
                                               final LicenseChecker licenseChecker, final RunningConfiguration pluginConfiguration,
                                               final SingleLogoutService singleLogoutService, final AuthenticationTrackerRepository trackerRepository,
                                               @ComponentImport final TemplateRenderer templateRenderer) {
        this.redirectServicedeskUtil = redirectServicedeskUtil;
        this.samlSsoService = samlSsoService;
        this.licenseChecker = licenseChecker;
        this.pluginConfiguration = pluginConfiguration;
        this.singleLogoutService = singleLogoutService;
        this.trackerRepository = trackerRepository;
        this.templateRenderer = templateRenderer;

        this.logoutHandler = new JiraServiceDeskLogoutHandler(samlSsoService, pluginConfiguration);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // The attribute lives on the request object, so if this filter runs again for the same
        // request, all checks are skipped and the request continues unchanged.
        if (req.getAttribute(ALREADY_FILTERED) != null) {
            // jump out if we are already called during this request
            chain.doFilter(req, res);
            return;
        }

        // set the attribute on the request
        req.setAttribute(ALREADY_FILTERED, "yes");

        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        // The order of checks has consequences: for example, a logged-in user's request with
        // logout=true leaves at checkLoggedInUser and never reaches the single logout handling in
        // checkLogout.
        if (checkNoSSO(request, response, chain)) {
            return;
        }

        if (checkReferrer(request, response, chain)) {
            return;
        }

        if (checkUserAgent(request, response, chain)) {
            return;
        }

        if (checkDestinationParameter(request, response, chain)) {
            return;
        }

        if (checkLoggedInUser(request, response, chain)) {
            return;
        }

        if (checkLicense(request, response, chain)) {
            return;
        }

        if (checkLogout(request, response, chain)) {
            return;
        }

        // check if uri matches
        if (redirectServicedeskUtil.shouldRedirect(readPortalFromURI(request.getRequestURI()))) {
            redirectToSsoServlet(request, response);
        } else {
            chain.doFilter(req, res);
        }
    }

    /**
     * Returns false whenever the nosso feature is disabled. When it is enabled, the request passes
     * through if a nosso or auth_fallback parameter exists with any value, even an empty "?nosso",
     * or if the destination value contains "nosso", e.g. destination "portal/1?nosso".
     */
    private boolean checkNoSSO(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final FilterChain chain) throws ServletException, IOException {
        if (((request.getParameter("nosso") == null) && (request.getParameter("auth_fallback") == null)) ||
                !pluginConfiguration.isNossoEnabled()) {
            final String destination = request.getParameter(DESTINATION);
            if (((destination != null) && destination.contains("nosso")) && pluginConfiguration.isNossoEnabled()) {
                logger.debug("found nosso in destination parameter, not redirecting");
                chain.doFilter(request, response);
                return true;
            }
            logger.debug("nosso is not present");
            return false;
        } else {
            logger.debug("found parameter nosso or auth_fallback in request, not redirecting");
            chain.doFilter(request, response);
            return true;
        }
    }

    /**
     * Lets requests that come from a service desk login page, such as a referer ending in
     * "/servicedesk/customer/portal/1/user/login", pass without redirecting back. A regex that
     * runs past the configured timeout ends the request with the error page instead of continuing.
     */
    private boolean checkReferrer(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final FilterChain chain) throws ServletException, IOException {
        final String referer = request.getHeader("referer");
        final String loginUrlRegex = ".*/servicedesk/customer/.*/login.*";
        try {
            if ((referer != null) && BoundedRegex.matches(loginUrlRegex, referer, samlSsoService.getRegexTimeout())) {
                logger.debug("Referer {} matches {}, not redirecting", referer, loginUrlRegex);
                chain.doFilter(request, response);
                return true;
            }
        } catch (TimeoutExceededException e) {
            // Sending the error page ends the response, so true is returned and the chain is not
            // called.
            ServletUtil.sendErrorHelper(response, null, null, samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
            return true;
        }

        return false;
    }

    /**
     * Case-sensitive substring test against each configured agent; a missing header or an empty
     * list never matches, so the method returns false.
     */
    private boolean checkUserAgent(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final FilterChain chain) throws ServletException, IOException {
        final String userAgentHeader = request.getHeader("user-agent");

        for (final String nonSsoUserAgent : pluginConfiguration.getNonSsoUserAgents()) {
            if ((userAgentHeader != null) && userAgentHeader.contains(nonSsoUserAgent)) {
                logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
                chain.doFilter(request, response);
                return true;
            }
        }

        return false;
    }

    /**
     * Only configured entries that contain the service desk prefix are checked here; entries
     * without it are ignored by this method. An empty or missing destination also returns false.
     */
    private boolean checkDestinationParameter(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final FilterChain chain) throws ServletException, IOException {
        final String destination = request.getParameter(DESTINATION);

        if ((destination != null) && !destination.isEmpty()) {
            for (final String nonSsoDestination : pluginConfiguration.getNonSsoDestinations()) {
                if (nonSsoDestination.contains(SERVICE_DESK_PREFIX)) {
                    // Remove the prefix, because the destination parameter in the query string does not need that (ie. "destination=createSubTask...").
                    final String nonSsoDestinationWithoutPrefix = nonSsoDestination.replace(SERVICE_DESK_PREFIX, "");
                    try {
                        if (BoundedRegex.matches(nonSsoDestinationWithoutPrefix, destination, samlSsoService.getRegexTimeout())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Not redirecting, this is a non-sso link url for Service Desk Portal: {}", StringUtil.sanitize(destination));
                            }
                            chain.doFilter(request, response);

                            return true;
                        }
                    } catch (TimeoutExceededException e) {
                        // A timeout on any entry stops the loop and answers with the error page,
                        // so later entries are not tried.
                        ServletUtil.sendErrorHelper(response, null, null, samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * An already authenticated session needs no SSO, so the request simply continues.
     */
    private boolean checkLoggedInUser(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws ServletException, IOException {
        if (samlSsoService.isLoggedInUser(request)) {
            logger.debug("There is already a user logged in, nothing to do");
            chain.doFilter(request, response);
            return true;
        }

        return false;
    }

    /**
     * The license is checked on each request that reaches this point; an invalid license only logs
     * an error and lets the normal login page through.
     */
    private boolean checkLicense(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final FilterChain chain) throws ServletException, IOException {
        final LicenseStatus licenseCheck = licenseChecker.checkLicense();
        if (!licenseCheck.isLicensed()) {
            logger.error("Not redirecting, license is not valid: {}", licenseCheck.getMessage());
            chain.doFilter(request, response);

            return true;
        }

        return false;
    }

    private boolean checkLogout(@Nonnull final HttpServletRequest req, @Nonnull final HttpServletResponse res, @Nonnull final FilterChain chain) throws IOException, ServletException {
        // Only the exact value "true" triggers logout handling; any other value falls through to
        // the portal redirect decision.
        if ((req.getParameter(LOGOUT) != null) && req.getParameter(LOGOUT).equals("true")) {
            // logout parameter present
            final Cookie[] cookies = req.getCookies();
            if (cookies == null) {
                // not a SAML logout
                logger.debug("logout parameter is present, but no cookies are set, assuming this is not a SAML logout, not redirecting");
                // just continue and allow access
                chain.doFilter(req, res);
                return true;
            } else {
                // get correct cookie
                Cookie sdCookie = null;
                String sdCookieValue = null;
                // The V2 cookie wins and ends the loop, but a legacy cookie found first is
                // overwritten by it. The legacy value is used raw, while the V2 value is
                // URL-decoded.
                for (final Cookie cookie : cookies) {
                    if (cookie.getName().equals("JiraSDSamlssoLogin")) {
                        sdCookie = cookie;
                        sdCookieValue = sdCookie.getValue();
                    } else if (cookie.getName().equals("JiraSDSamlssoLoginV2")) {
                        // this cookie supersedes the old one, if it exist
                        sdCookie = cookie;
                        if (sdCookie.getValue() != null) {
                            // A decoding failure here propagates as an IOException out of
                            // doFilter.
                            sdCookieValue = URLDecoder.decode(sdCookie.getValue(), UTF_8);
                        }
                        break;
                    }
                }
                if (sdCookie != null) {
                    logger.debug("SDCOOKIE is present, assuming this is a SAML logout");
                    if (sdCookieValue != null) {
                        // The value must hold exactly four "###"-separated fields: session index,
                        // NameID, IdP id and tracker id, e.g. "s1###nameid###idp1###t7". Because
                        // split drops trailing empty strings, "s1###nameid###idp1###" gives length
                        // 3 and takes the error branch.
                        final String[] splitted = sdCookieValue.split("###");
                        if (splitted.length == 4) {
                            // valid number
                            final String sessionIndex = splitted[0];
                            final String nameId = splitted[1];
                            final String idpId = splitted[2];
                            final String trackerid = splitted[3];
                            final AuthenticationTracker tracker = trackerRepository.get(trackerid, true);
                            try {
                                // On success the single logout service owns the response, so the
                                // cookies below are not cleared on this path.
                                singleLogoutService.doServiceManagementSingleLogout(req, res, logoutHandler, tracker, sessionIndex, nameId, idpId);
                                return true;
                            } catch (final SingleLogoutServiceException e) {
                                ServletUtil.sendErrorHelper(res, null, "Single Logout failed", samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
                                return true;
                            }
                        } else if (logger.isErrorEnabled()) {
                            logger.error("Splitted cookie value {} has unexpected length {}, not performing single logout", StringUtil.sanitize(sdCookieValue), splitted.length);
                        }
                    } else {
                        logger.error("Cookie value is null, not performing single logout");
                    }
                    // clear cookie even if Single Logout couldn't be done
                    final Cookie clearCookieUnencoded = new Cookie("JiraSDSamlssoLogin", "");
                    clearCookieUnencoded.setMaxAge(0);
                    clearCookieUnencoded.setPath("/");
                    clearCookieUnencoded.setHttpOnly(true);
                    // keep state Secure in line with samlsso auth cookie
                    clearCookieUnencoded.setSecure(samlSsoService.isHttps());
                    res.addCookie(clearCookieUnencoded);

                    final Cookie clearCookie = new Cookie("JiraSDSamlssoLoginV2", "");
                    clearCookie.setMaxAge(0);
                    clearCookie.setPath("/");
                    clearCookie.setHttpOnly(true);
                    clearCookie.setSecure(samlSsoService.isHttps());
                    res.addCookie(clearCookie);

                    // The login link points back to this URI with "?nosso" appended, so following
                    // it passes checkNoSSO when nosso is enabled. getRequestURI carries no query
                    // string, so the original parameters are dropped. Encoding keeps the link as a
                    // single loginurl value.
                    final String loginPageParam = URLEncoder.encode(samlSsoService.getRelativeBaseUrl() + req.getRequestURI() + "?nosso", UTF_8);
                    res.setHeader("cache-control", "no-cache, no-store, must-revalidate");
                    res.sendRedirect(samlSsoService.getRelativeLoggedOutPageUrl() + "?loginurl=" + loginPageParam);
                    return true;
                } else {
                    logger.debug("logout parameter is present, not redirecting");
                    chain.doFilter(req, res);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns the destination parameter into a server-relative path: none gives
     * "/servicedesk/customer/portal/1", "portal/2" and "/portal/2" both give
     * "/servicedesk/customer/portal/2", and with absolute=true the base URL prefix is removed
     * instead.
     */
    private void redirectToSsoServlet(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response) throws IOException {
        // get destination query parameter
        final String destinationParameterValue = request.getParameter(DESTINATION);

        // the absolute parameter. valid values 'true','false'. defaults to 'false'. If true, the destination is absolute like '/login.jsp?setupdone=true', else
        // the destination is relative to the servicedesk for example 'createPRJ-1'
        final boolean absolute = ((request.getParameter("absolute") != null) && request.getParameter("absolute").equals("true"));

        final String destination;
        if (destinationParameterValue == null) {
            // no destination parameter, use the default portal
            logger.debug("No destination given, using /servicedesk/customer/portal/1");
            destination = "/servicedesk/customer/portal/1";
        } else if (absolute) {
            if (destinationParameterValue.startsWith("/")) {
                // destination is relative to the server, strip the relative base url
                destination = destinationParameterValue.replaceFirst("^" + samlSsoService.getRelativeBaseUrl(), "");
            } else {
                destination = destinationParameterValue.replaceFirst("^" + samlSsoService.getAbsoluteBaseUrl(), "");
            }
        } else if (destinationParameterValue.startsWith("/")) {
            destination = "/servicedesk/customer" + destinationParameterValue;
        } else {
            destination = SERVICE_DESK_PREFIX + destinationParameterValue;
        }

        // The unencoded destination is kept as a fallback, though UTF-8 is a charset every Java
        // runtime must support.
        String encodedDestination = destination;
        try {
            encodedDestination = URLEncoder.encode(destination, UTF_8);
            if (logger.isDebugEnabled()) {
                logger.debug("Encoding destination from {} to {}", StringUtil.sanitize(destination), StringUtil.sanitize(encodedDestination));
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("URL encoding failed, proceeding with destination as it is.", e);
        }

        // The whole destination travels as one encoded query value, e.g.
        // "/servicedesk/customer/portal/1" becomes "%2Fservicedesk%2Fcustomer%2Fportal%2F1".
        final String redirectDestination = samlSsoService.getCanonicalBaseUrl() + "/plugins/servlet/samlsso?redirectTo=" + encodedDestination;
        // Stops the browser from caching this redirect, so a later visit after logging in or out
        // runs the checks again.
        response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        logger.debug("Redirecting to SSO: {}", redirectDestination);
        response.sendRedirect(redirectDestination);
    }

    /**
     * No setup is needed, since all dependencies arrive through the constructor and the filter
     * keeps no other state.
     */
    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns the portal id from the request URI if any
     *
     * @return null if there is none
     */
    @Nullable
    public static String readPortalFromURI(final String requestURI) {
        // A null requestURI makes Pattern.matcher throw NullPointerException, and a trailing slash
        // after "login" leaves no match, so null is returned.
        final Matcher matcher = PORTAL_PATTERN.matcher(requestURI);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

}
