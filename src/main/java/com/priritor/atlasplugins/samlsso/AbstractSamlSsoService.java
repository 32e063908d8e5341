/*
 * Decides for each incoming HTTP request whether the browser should be sent to the SAML single
 * sign-on servlet. It also hands the SAML wrapper the service-provider settings that the wrapper
 * reads back through the SAMLWrapperConfiguration getters. The constructor registers the service
 * with the running configuration and, when present, the cluster notificator, then calls
 * applyConfiguration. That call configures the wrapper and sets the initialized and
 * loadedFirstTime flags, which gate redirects, readiness and metadata generation.
 * getRelativeRedirectURLForRequest applies the opt-outs, then sends logged-in users to
 * executeLogout and everyone else to the login logic, which matches paths against enforced and
 * non-SSO regular expressions. A configuration update is reloaded, reapplied and broadcast so that
 * other cluster nodes reload it too.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificationListener;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for SAML authentication. Keeps track of whether authentication is possible (because valid configuration
 * is available).
 *
 */
public abstract class AbstractSamlSsoService implements PluginConfigurationListener, ClusterNotificationListener,
        SamlSsoService, SAMLWrapperConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSamlSsoService.class);
    /**
     * Payloads exchanged between cluster nodes; receiveClusterNotification compares incoming
     * messages to these exact strings, so sender and receiver must use the same constants.
     */
    private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";
    private static final String CONFIG_CLEARED_MESSAGE = "configCleared";
    private static final String UTF8 = "UTF-8";
    /**
     * Becomes true the first time applyConfiguration sees a loaded configuration, whether that
     * configuration is valid or not, and is never reset here. Until then
     * getRelativeRedirectURLForRequest returns null for every request.
     */
    private boolean loadedFirstTime = false;
    /**
     * True only after samlWrapper.configure succeeded for a valid configuration. A clear, an
     * invalid configuration or a configure failure sets it back to false, which blocks metadata
     * generation and makes isReady false.
     */
    private boolean initialized = false;

    protected final RunningConfiguration runningConfiguration;

    protected final ApplicationProperties applicationProperties;

    private final ClusterNotificator clusterNotificator;

    protected final TemplateRenderer templateRenderer;

    protected final SAMLWrapper samlWrapper;

    private final AuthenticationTrackerRepository authenticationTrackerRepository;

    protected final IdpByRequestHeaderSelector idpByRequestHeaderSelector;

    /**
     * The steps run in order: the response ID store is handed to the wrapper and the listeners are
     * registered before applyConfiguration runs at the end, so the first configure call already
     * sees the store and every field it reads.
     */
    protected AbstractSamlSsoService(SAMLWrapper samlWrapper, RunningConfiguration runningConfiguration,
            ApplicationProperties applicationProperties, ClusterNotificator clusterNotificator,
            TemplateRenderer templateRenderer, ResponseIDStore responseIdStore,
            AuthenticationTrackerRepository authenticationTrackerRepository,
            IdpByRequestHeaderSelector idpByRequestHeaderSelector, CleanupJobScheduler cleanupJobScheduler) {
        this.authenticationTrackerRepository = authenticationTrackerRepository;
        this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
        // Cleanup scheduling runs once per constructed service, before any configuration is
        // applied.
        cleanupJobScheduler.scheduleCleanup();
        this.samlWrapper = samlWrapper;
        logger.debug("Setting Response ID Store {}", responseIdStore.getClass().getName());
        this.samlWrapper.setResponseIDStore(responseIdStore);
        this.runningConfiguration = runningConfiguration;
        this.runningConfiguration.addListener(this);
        this.applicationProperties = applicationProperties;
        this.clusterNotificator = clusterNotificator;
        // The cluster notificator may be null, for example on a single node; every later use of it
        // checks for null.
        if (this.clusterNotificator != null) {
            this.clusterNotificator.register(this);
        }
        this.templateRenderer = templateRenderer;
        // If the running configuration is not loaded yet, this call changes nothing and both flags
        // stay false until a later update or cluster notification.
        applyConfiguration();
        logger.debug("Finished constructing SamlSsoService");
    }

    @Override
    public String getCanonicalSSOURL() {

        return getCanonicalBaseUrl() + "/plugins/servlet/samlsso";
    }

    @Override
    public String getAbsoluteSsoURL() {
        return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
    }

    /**
     * The POST and Redirect bindings share one servlet endpoint built on the canonical base URL,
     * and this is the URL passed into generated metadata.
     */
    public String getPostBindingURL() {
        String url = getCanonicalBaseUrl() + "/plugins/servlet/samlsso";
        logger.debug("Returning Post binding URL {}", url);
        return url;
    }

    public String getRedirectBindingURL() {
        String url = getCanonicalBaseUrl() + "/plugins/servlet/samlsso";
        logger.debug("Returning Redirect binding URL {}", url);
        return url;
    }

    public String getEntityId() {
        return runningConfiguration.getEntityId();
    }

    @Override
    public String getRelativeInitiateSSOUrl() {
        return getRelativeBaseUrl() + "/plugins/servlet/samlsso";
    }

    @Override
    public String getRelativeLoggedOutPageUrl() {
        return getRelativeBaseUrl() + "/plugins/servlet/samlsso/loggedoutpage";
    }

    /**
     * Returns the Redirect URL we should call after logging out.
     */
    @Override
    @Nonnull
    public String getLogoutUrl() {
        // Returns an empty string rather than null, which keeps the @Nonnull contract.
        return "";
    }

    public List<? extends SAMLWrapperIdpConfiguration> getSamlIdPConfigurations() {
        // Keeps only the SAML-type IdP configurations, in running-configuration order, and drops
        // any other kind of IdP configuration.
        return runningConfiguration.getRunningIdPConfigurations().stream()
                .filter(SamlRunningIdPConfiguration.class::isInstance).map(SamlRunningIdPConfiguration.class::cast)
                .collect(Collectors.toList());
    }

    public List<CommonRunningIdpConfiguration> getAllIdpConfigurations() {
        // Returns a copy, so callers can change the list without touching the running
        // configuration's own list.
        return new ArrayList<>(runningConfiguration.getRunningIdPConfigurations());
    }

    public SAMLWrapperIdpConfiguration getFirstSamlIdPConfiguration() {
        List<? extends SAMLWrapperIdpConfiguration> idpConfigurations = getSamlIdPConfigurations();
        // Returns null when no SAML IdP is configured; otherwise the first one in running order.
        if (idpConfigurations.isEmpty()) {
            return null;
        }
        return idpConfigurations.get(0);
    }

    public MetadataInformation getMetadataInformation() {
        return runningConfiguration.getMetadataInformation();
    }

    public String getCertificatePEM() {
        return runningConfiguration.getCertificatePEM();
    }

    public String getPrivateKeyPEM() {
        return runningConfiguration.getPrivateKeyPEM();
    }

    public boolean isIncludeEncryptionCertificateInMetadata() {
        return runningConfiguration.isIncludeEncryptionCertificateInMetadata();
    }

    public boolean isIncludeSigningCertificateInMetadata() {
        return runningConfiguration.isIncludeSigningCertificateInMetadata();
    }

    public boolean isIncludeLogoutUrlInMetadata() {
        return runningConfiguration.isIncludeLogoutUrlInMetadata();
    }

    public SAMLWrapperIdpConfiguration getSAMLWrapperIdpConfigurationByEntityId(String entityID) {
        // Matches on getIdpId against the given entity ID across all IdP kinds, not just SAML
        // ones.
        List<CommonRunningIdpConfiguration> res = runningConfiguration.getRunningIdPConfigurations().stream()
                .filter(cfg -> cfg.getIdpId().equals(entityID)).collect(Collectors.toList());
        if (res.isEmpty()) {
            logger.error("Could not find a SAML config");
            return null;
        } else {
            if (res.size() > 1) {
                logger.error("Found more than one config with the same entity id. Returning the first");
            }
            // When several configurations share the entity ID, the first in running order wins.
            // The cast assumes the match is a SAML configuration; any other kind would raise
            // ClassCastException.
            return (SAMLWrapperIdpConfiguration) res.get(0);
        }
    }

    @Override
    public String getRelativeRedirectUrlForLogin(@Nonnull final HttpServletRequest request)
            throws TimeoutExceededException, InvalidUrlException {
        // Uses the subclass's default login page as the page that must not loop back into SSO.
        return getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl());
    }

    /*
     * implementation-specific methods
     */
    protected abstract String getRelativeDefaultLoginPageUrl();

    protected boolean matchesDefaultLoginPageUrl(@Nonnull String path) {
        return path.contains(getRelativeDefaultLoginPageUrl());
    }

    /**
     * Returns null when the request should not be redirected. Otherwise it returns the relative
     * initiate-SSO URL, optionally followed by "?redirectTo=" and the URL-encoded destination.
     */
    protected String getRelativeRedirectUrlForLogin(HttpServletRequest request, String loginPageName)
            throws TimeoutExceededException, InvalidUrlException {
        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Assumes the request URI starts with the context path. For example, the URI
        // "/jira/browse/X-1" with context "/jira" gives the path "/browse/X-1".
        String path = requestURI.substring(contextPath.length());
        String queryString = request.getQueryString();
        // When enabled, a path containing ';' (a path parameter) is rejected with
        // InvalidUrlException before any other check runs.
        if (runningConfiguration.isBlockUrlsWithPathParameters() && path.contains(";")) {
            logger.warn("Path {} contains ;. Blocking this request as it is very likely to be malicous", path);
            throw new InvalidUrlException(path);
        }
        String pathWithQueryString;
        // A blank query string counts as no query string, so no bare "?" is appended.
        if ((queryString == null) || queryString.trim().isEmpty()) {
            pathWithQueryString = path;
        } else {
            pathWithQueryString = path + "?" + queryString;
        }
        // check if we are already at the login page, to prevent redirect to login
        // endless loops.
        if (matchesDefaultLoginPageUrl(path)) {
            // If the referer is containing login page as well, do not send to SSO to not
            // have a redirect loop.
            String referer = request.getHeader("referer");
            logger.debug("REFERER   === {}", referer);
            // Both the path and the referer point at the login page. Redirecting to SSO again
            // would send the user around the same loop, so no redirect is made.
            if (referer != null && matchesDefaultLoginPageUrl(referer)) {
                logger.debug("Referer {} contains {}, not redirecting", referer, loginPageName);
                return null;
            }

            // Check os_destination query parameter.
            String osDestination = request.getParameter("os_destination");
            if (osDestination == null) {
                // fall back to the next parameter
                osDestination = request.getParameter("next");
            }
            if (osDestination == null) {
                // fall back to the nextUrl parameter
                osDestination = request.getParameter("nextUrl");
            }
            if (osDestination == null) {
                // Fisheye might send an origUrl parameter
                String origUrl = request.getParameter("origUrl");
                if (origUrl == null) {
                    HttpSession session = request.getSession(false);
                    if (session != null) {
                        origUrl = (String) session.getAttribute("com.cenqua.fisheye.web.LoginServlet.ORIG_URL");
                    }
                }
                if (origUrl != null && origUrl.length() > 0) {
                    if ((contextPath.length() > 0) && origUrl.startsWith(contextPath)) {
                        osDestination = origUrl.substring(contextPath.length());
                    } else if (origUrl.startsWith(getAbsoluteBaseUrl())) {
                        osDestination = origUrl.substring(getAbsoluteBaseUrl().length());
                    } else {
                        osDestination = origUrl;
                    }
                }
            }
            // The user is on the login page with no destination, so SSO starts without a
            // redirectTo parameter.
            if (osDestination == null) {
                // We are at the login page, but no redirect destination was passed.
                // We redirect to SAML authentication anyway.
                logger.debug("os_destination was null, returning {}", getRelativeInitiateSSOUrl());
                return getRelativeInitiateSSOUrl();
            }

            // The destination passes through RedirectChecker before the non-SSO check and
            // encoding, so both work on the adjusted value.
            osDestination = RedirectChecker.adjustOsDestinationIfNecessary(osDestination);

            // See if osDestination should be excluded from SSO login. This covers the case
            // where the nonSSO url was directly passed, i.e. referring pages are not
            // involved
            String osDestinationForNonSSOUrlCheck = osDestination;
            // If we do not want to consider the query string only strip it out for this
            // check, but not for further handling.
            // Note that this means that the non sso destinations will be no longer
            // correctly handled if no query string is included in the regex
            if (!runningConfiguration.isIncludeQueryStringForEnforceSsoDestinations() && osDestinationForNonSSOUrlCheck.contains("?")) {
                osDestinationForNonSSOUrlCheck = osDestinationForNonSSOUrlCheck.substring(0, osDestinationForNonSSOUrlCheck.indexOf('?'));
            }
            // A non-SSO match wins: returning null leaves the user on the local login page.
            if (getNonSSOCheckResult(osDestinationForNonSSOUrlCheck)) {
                return null;
            }

            String encodedOsDestination = null;
            try {
                // Encodes the whole destination as one parameter value, so "/browse/X-1" becomes
                // "%2Fbrowse%2FX-1".
                encodedOsDestination = URLEncoder.encode(osDestination, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("URLencoding failed, THIS SHOULD NEVER HAPPEN!", e);
            }
            if (logger.isDebugEnabled()) {
                // Values are sanitized before logging and only built when debug is enabled.
                logger.debug("Encoding destination from {} to {}", StringUtil.sanitize(osDestination), StringUtil.sanitize(encodedOsDestination));
            }
            logger.debug("Returning {}?redirectTo={}", getRelativeInitiateSSOUrl(), encodedOsDestination);
            return getRelativeInitiateSSOUrl() + "?redirectTo=" + encodedOsDestination;
        }

        String stringToMatch;
        // The enforced and non-SSO patterns see the query string only when the configuration asks
        // for it.
        if (runningConfiguration.isIncludeQueryStringForEnforceSsoDestinations()) {
            stringToMatch = pathWithQueryString;
        } else {
            stringToMatch = path;
        }
        // if we are not at the login page check if we can just redirect to saml
        // authentication.
        for (String enforcedSsoDestination : runningConfiguration.getEnforceSsoDestinations()) {
            try {

                if (BoundedRegex.matches(enforcedSsoDestination, stringToMatch, getRegexTimeout())) {
                    // Non-SSO patterns are checked only after an enforced pattern matched, and
                    // they override it.
                    if (getNonSSOCheckResult(stringToMatch)) {
                        return null;
                    }

                    String encodedPathWithQueryString = null;
                    try {
                        // The redirect keeps the full path with its query, even when matching
                        // ignored the query.
                        encodedPathWithQueryString = URLEncoder.encode(pathWithQueryString, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error("URLencoding failed, THIS SHOULD NEVER HAPPEN!", e);
                    }
                    String redirectURL = getRelativeInitiateSSOUrl() + "?redirectTo=" + encodedPathWithQueryString;
                    logger.debug("URL matched erforced SSO Regex {}, redirecting to {}", path, redirectURL);

                    return redirectURL;
                }
            } catch (PatternSyntaxException e) {
                logger.error("Force SSO Pattern {} is invalid: {}", enforcedSsoDestination, e.getMessage());
            }
        }
        // No enforced pattern matched, so an ordinary page outside the login page is not
        // redirected.
        return null;
    }

    // Returns true if the string matches a non-sso url regex.
    // Returns false if the string is not matching any regex or if the regexes
    // provided are invalid.
    private boolean getNonSSOCheckResult(@Nullable String stringToMatch) throws TimeoutExceededException {
        if (logger.isDebugEnabled()) {
            logger.debug("Checking if URL {} is Non-SSO.", StringUtil.sanitize(stringToMatch));
        }
        // Patterns are tried in configured order. A null input never matches, and a regex timeout
        // propagates out of the loop.
        for (String nonSsoDestination : runningConfiguration.getNonSsoDestinations()) {
            try {                
                if ( stringToMatch != null  && BoundedRegex.matches(nonSsoDestination, stringToMatch, getRegexTimeout())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Not redirecting, this is a non-sso link url, which will always win over force-sso urls: {}",
                                StringUtil.sanitize(stringToMatch));
                    }
                    return true;
                }
            } catch (PatternSyntaxException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Force SSO Pattern {} is invalid: {}", StringUtil.sanitize(nonSsoDestination),
                            StringUtil.sanitize(e.getMessage()));
                }
                return false;
            }

        }
        if (logger.isDebugEnabled()) {
            logger.debug("URL {} was not found in configuration as Non-SSO URL.", StringUtil.sanitize(stringToMatch));
        }
        return false;
    }

    @Override
    public SAMLWrapper getSamlWrapper() {
        return samlWrapper;
    }

    @Override
    public String generateSamlMetadata(int idpId) throws SAMLWrapperException {
        // Metadata needs a wrapper that configured successfully; a valid but unapplied
        // configuration is not enough.
        if (!initialized) {
            logger.warn("SAML Single Sign On is not initialized, cannot create metadata!");
            throw new MetadataException("SAML Single Sign On is not initialized, cannot create metadata!");

        }
        // Publishes the canonical POST endpoint and the configured entity ID for the given IdP.
        return samlWrapper.createMetadata(getPostBindingURL(), getEntityId(), idpId);
    }

    @Override
    public boolean isReady() {
        // Both conditions are required: a configuration can be valid while configure failed, or
        // initialized while a later reload made it invalid.
        return initialized && runningConfiguration.isValid();
    }

    @Override
    public String getCanonicalBaseUrl() {
        String url = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        logger.trace("returning canonical base URL {}", url);
        return url;
    }

    @Override
    public String getAbsoluteBaseUrl() {
        String url = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        logger.trace("returning absolute base URL {}", url);
        return url;
    }

    @Override
    public boolean isHttps() {
        // The test is a case-sensitive prefix check on the absolute base URL.
        return getAbsoluteBaseUrl().startsWith("https://");
    }

    @Override
    public String getRelativeBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.RELATIVE);
    }

    @Override
    public String getRelativeCanonicalBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL);
    }

    @Override
    public String getRelativeRedirectURLForRequest(@Nonnull HttpServletRequest request)
            throws TimeoutExceededException, InvalidUrlException {
        if (logger.isTraceEnabled()) {
            logger.trace("Request is for {} | Request type is {} | ContentType is {} | Message is {}",
                    request.getRequestURL(), request.getMethod(), request.getContentType(), request.getQueryString());
            String servletPath = request.getServletPath();
            logger.trace("Servlet path is {}", servletPath);
        }
        // Before the first loaded configuration has been applied, no request is redirected.
        if (!loadedFirstTime) {
            logger.trace("Not loaded for the first time yet.");
            return null;
        }
        boolean redirectLogin = runningConfiguration.isRedirectToSso();
        // The initialized check only blocks when login redirection is on. With login redirection
        // off, the request continues to the logout handling below.
        if (!initialized && redirectLogin) {
            logger.warn("The SAMLSSOService is not initialized, no redirection is performed. Check the configuration.");
            return null;
        }
        // When neither login nor logout redirection can apply, the remaining checks are skipped.
        if ((runningConfiguration.getOverrideLoggedOutUrlMethod() == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION)
                && !redirectLogin) {
            return null;
        }
        // Allow the "nosso" parameter to prevent redirection
        if ((request.getParameter("nosso") != null) && runningConfiguration.isNossoEnabled()) {
            logger.trace("nosso parameter is present, not redirecting");
            return null;
        }
        // Allow the "auth_fallback" parameter to prevent redirection
        if ((request.getParameter("auth_fallback") != null) && runningConfiguration.isNossoEnabled()) {
            logger.trace("auth_fallback parameter is present, not redirecting");
            return null;
        }
        // check for some user agents which should not be redirected
        String userAgentHeader = request.getHeader("user-agent");
        // Case-sensitive substring match against each configured agent fragment. A request without
        // a User-Agent header never matches.
        for (String nonSsoUserAgent : runningConfiguration.getNonSsoUserAgents()) {
            if (userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent)) {
                logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
                return null;
            }
        }

        // Logged-in users take the logout path; everyone else is considered for a login redirect.
        if (isLoggedInUser(request)) {
            return executeLogout(request);
        } else {
            if (redirectLogin) {
                return getRelativeRedirectUrlForLogin(request);
            } else {
                logger.trace("Login redirection is disabled, returning null");
                return null;
            }
        }

    }

    @Override
    @Nullable
    public String executeLogout(@Nonnull HttpServletRequest request) {
        // This compares the servlet path for exact equality, unlike the substring test used for
        // login. A logged-in user on the login page is sent to the logged-in page before any
        // session checks.
        if (request.getServletPath().equals(getRelativeDefaultLoginPageUrl())) {
            return getRelativeBaseUrl() + "/plugins/servlet/samlsso/loggedin";
        }
        boolean noSSO = false;
        HttpSession session = request.getSession(false);
        if (session != null) {
            // A session without an identityProvider attribute belongs to a user who logged in
            // without SSO.
            String idpAttribute = (String) session.getAttribute("identityProvider");
            if ((idpAttribute == null) || idpAttribute.isEmpty()) {
                noSSO = true;
            }
        } // Since there still seems to be an active user there should always be a
          // session.
        else {
            logger.info("isLoggedInUser returned true, but there is no session- not redirecting");
            return null;
        }
        // REDIRECT_ALL redirects every logout. REDIRECT_SSO_ONLY redirects only sessions created
        // through an IdP. NO_REDIRECTION and any other value return null.
        switch (runningConfiguration.getOverrideLoggedOutUrlMethod()) {
        case REDIRECT_ALL:
            return getRelativeRedirectUrlForLogout(request);
        case REDIRECT_SSO_ONLY:
            return noSSO ? null : getRelativeRedirectUrlForLogout(request);
        case NO_REDIRECTION:
        default:
            return null;
        }
    }

    @Override
    public void configurationUpdated() {
        // Loads, applies and then broadcasts. Receiving nodes reload directly in
        // receiveClusterNotification and do not broadcast again, so the message does not echo
        // around the cluster.
        runningConfiguration.load();
        applyConfiguration();
        if (clusterNotificator != null) {
            logger.debug("Sending configuration updated message to the cluster");
            clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
        }
    }

    @Override
    public void configurationCleared() {

        logger.warn("Configuration was cleared, setting initialized-flag to false");
        // Only the initialized flag is cleared. loadedFirstTime stays true, so redirect requests
        // stop at the initialized check instead of the first-load check.
        initialized = false;
        if (clusterNotificator != null) {
            logger.debug("Sending configuration cleared message to the cluster");
            clusterNotificator.send(CONFIG_CLEARED_MESSAGE);
        }
    }

    @Override
    public void receiveClusterNotification(@Nonnull String message) {
        if (message.equals(CONFIG_UPDATED_MESSAGE)) {
            logger.info("Configuration was updated on other cluster node. Reloading configuration.");
            // Reloads from storage rather than calling configurationUpdated, which would
            // rebroadcast the message.
            runningConfiguration.load();
            applyConfiguration();
        } else if (message.equals(CONFIG_CLEARED_MESSAGE)) {
            logger.warn("Configuration was cleared on other cluster node, setting initialized-flag to false.");
            initialized = false;
        } else {
            logger.debug("Received message {} from cluster. Ignoring it.", message);
        }

    }

    @Override
    public void applyConfiguration() {
        // An unloaded configuration leaves both flags unchanged, so the service keeps its previous
        // state.
        if (runningConfiguration.isLoaded()) {
            if (!runningConfiguration.isValid()) {
                logger.warn("Configuration is not valid, not initializing.");
                initialized = false;
            } else {
                logger.trace("Configuration is valid.");
                // A valid configuration with no IdP only logs a warning; it still configures the
                // wrapper and can set initialized.
                if (getAllIdpConfigurations().isEmpty()) {
                    logger.warn("There is no IdP-configuration, configuration should be completed");
                }
                try {
                    // Passes this service as the wrapper's configuration, so the wrapper reads
                    // settings through the getters here. The tracker debug setting is applied only
                    // after configure succeeds.
                    samlWrapper.configure(this, authenticationTrackerRepository);
                    authenticationTrackerRepository.setAddDebugMessages(runningConfiguration.isAddDebugMessagesToTracker());
                    initialized = true;
                } catch (SAMLWrapperException e) {
                    logger.error("Configuring SAMLWrapper failed", e);
                    initialized = false;
                }
            }
            // Marked for any loaded configuration, valid or not, so request handling starts even
            // when initialization failed.
            loadedFirstTime = true;
        } else {
            logger.debug("RunningConfiguration is not loaded yet");
        }
    }

    @Override
    public boolean isJira() {
        // Each product flag returns false at this level.
        return false;
    }

    @Override
    public boolean isJiraServiceDesk() {
        return false;
    }

    @Override
    public boolean isConfluence() {
        return false;
    }

    @Override
    public boolean isBamboo() {
        return false;
    }

    @Override
    public boolean isBitbucket() {
        return false;
    }

    @Override
    public boolean isFecru() {
        return false;
    }

    public boolean isEnforceResponseValidityDates() {
        return runningConfiguration.isEnforceResponseValidityDates();
    }

    public int getClockSkew() {
        return runningConfiguration.getClockSkew();
    }

    public boolean isEnforceResponseIDUniqueness() {
        return runningConfiguration.isEnforceResponseIDUniqueness();
    }

    public boolean isValidateSamlMessageXml() {
        return runningConfiguration.isValidateSamlMessageXml();
    }

    @Override
    public RunningConfiguration getRunningConfiguration() {
        return runningConfiguration;
    }

    @Override
    public List<String> getUserAttributeKeys() {
        // Returns a new empty list on every call.
        return new ArrayList<>();
    }

    @Override
    public long getRegexTimeout() {
        return runningConfiguration.getRegexTimeout();
    }

    public boolean enableSsoRedirect() {
        // Enables and persists the override only for a valid configuration. The return value tells
        // the caller whether it was enabled.
        if (runningConfiguration.isValid()) {
            runningConfiguration.setOverrideLoginUrl(true);
            runningConfiguration.store();
            return true;
        }
        return false;
    }

    public void disableSsoRedirect() {
        // The flag is always cleared in memory but persisted only when the configuration is valid.
        runningConfiguration.setOverrideLoginUrl(false);
        // TODO: Inform the user if the config is invalid?
        if (runningConfiguration.isValid()) {
            runningConfiguration.store();
        }

    }

    /**
     * Returns true if one of the provided headers match the corresponding regular
     * expressions in namesAndValues. A header whose configured value is empty
     * matches by its presence alone.
     *
     * @return true if any of the provided headers match the corresponding regular
     *         expression in namesAndValues
     */
    public static boolean headersMatch(Map<String, String> currentHeaders, List<NameAndValue> namesAndValues,
            long regexTimeout) throws TimeoutExceededException {
        // Returns true on the first configured header that is present and matches. Header names
        // are looked up with exact map keys, so their case must agree with the map.
        for (NameAndValue nameAndValue : namesAndValues) {
            if (currentHeaders.containsKey(nameAndValue.name)) {
                String value = nameAndValue.value;
                if ((value == null) || value.trim().isEmpty()) {
                    return true;
                }
                // The configured value is used as a regex against the header's value and is
                // bounded by regexTimeout. For example, {"X-SSO": "yes"} with a configured pattern
                // "y.*" gives true.
                if (BoundedRegex.matches(value, currentHeaders.get(nameAndValue.name), regexTimeout)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the redirect URL as sent back by a given request.
     *
     */
    @Override
    @Nonnull
    public String getRedirectURL(@Nonnull HttpServletRequest req, @Nullable String relayState,
            @Nonnull AuthenticationTracker tracker) {
        // The fallback target is the relative base plus the configured default path, for example
        // "/jira" + "/secure/Dashboard.jspa".
        String defaultRelativeRedirectUrl = getRelativeBaseUrl()
                + getRunningConfiguration().getDefaultRedirectUrl();
        boolean isSkipBaseUrlCheck = getRunningConfiguration().isSkipBaseUrlCheck();
        String baseUrlWithSlash = getBaseUrlForRequest(req);
        // RedirectChecker decides between the relay state and the fallback, using the blocked
        // strings, the slash-terminated base URL and the base-check flag.
        return RedirectChecker.getRedirectURL(runningConfiguration.getRedirectCheckerBlockedStrings(),
                isSkipBaseUrlCheck, baseUrlWithSlash, getRelativeBaseUrl(), relayState,
                defaultRelativeRedirectUrl, tracker);
    }

    /**
     * Returns the base url for a given request. The absolute base URL is used if the
     * IdP stored in the session is configured to use the URL from the request,
     * otherwise the canonical base URL.
     *
     * @return the base Url, ending with a slash
     */
    @Nonnull
    private String getBaseUrlForRequest(@Nonnull HttpServletRequest req) {
        // A missing session, missing entity ID or unknown IdP all fall back to the canonical base
        // URL.
        CommonRunningIdpConfiguration idpConfiguration = null;
        HttpSession session = req.getSession(false);
        if (session != null) {
            String entityId = (String) session.getAttribute("identityProvider");
            if ((entityId != null) && !entityId.isEmpty()) {
                idpConfiguration = runningConfiguration.getRunningIdpConfiguration(entityId);
                if (idpConfiguration == null) {
                    logger.debug("Could not find idp configuration for EntityID {}", entityId);
                }
            } else {
                logger.debug("EntityID not present in session.");
            }
        }

        String baseUrlStr;

        if ((idpConfiguration != null) && idpConfiguration.isUseUrlFromRequest()) {
            baseUrlStr = getAbsoluteBaseUrl();
        } else {
            baseUrlStr = getCanonicalBaseUrl();
        }

        return baseUrlStr.endsWith("/") ? baseUrlStr : baseUrlStr + "/";
    }
    
    @Override
    public String getAbsoluteNoSsoUrl() {
        return getAbsoluteBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }
    
    public SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned() {
        // Signing preferences are read from the running configuration on every call, so the
        // wrapper sees changes after a reload.
        return runningConfiguration.getWantAssertionsSigned();
    }
    
    public SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned() {
        return runningConfiguration.getAuthnRequestsSigned();
    }
    
    public boolean isAcceptHolderOfKeyLikeBearer() {
        return runningConfiguration.isAcceptHolderOfKeyLikeBearer();
    }
    
    @Override
    public boolean isAttachSamlAssertionToSession() {
        return runningConfiguration.isAttachSamlAssertionToSession();
    }
}
