package com.priritor.atlasplugins.samlsso;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificationListener;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Base Class for SamlSsoService. Connects the DefaultAuthenticator with the Resolution SAML processor. Can be subclassed
 * for supporting different host systems like JIRA, Confluence, AtlassianCrowd, etc
 *
 */

public abstract class SamlSsoService implements PluginConfigurationListener, ClusterNotificationListener {

	private final static Logger logger = LoggerFactory.getLogger(SamlSsoService.class);

	private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";

	/**
	 * This stays false until a SAMLProcessor is built, and drops back to false whenever a rebuild
	 * fails.
	 */
	protected boolean initialized = false;
	protected final PluginConfiguration pluginConfiguration;
	protected final ApplicationProperties applicationProperties;
	protected final AuthenticatorHook authenticatorHook;
	protected final ClusterNotificator clusterNotificator;
	protected SAMLProcessor samlProcessor;

	/**
	 * Constructor
	 * 
	 * @param pluginConfiguration
	 * @param applicationProperties
	 * @param transactionTemplate
	 * @param eventPublisher
	 * @param crowdService
	 */
	public SamlSsoService(PluginConfiguration pluginConfiguration, ApplicationProperties applicationProperties,
			TransactionTemplate transactionTemplate, EventPublisher eventPublisher, CrowdService crowdService,
			CrowdDirectoryService crowdDirectorySerivce, AuthenticatorHook authenticatorHook,
			ClusterNotificator clusterNotificator) {
		this.pluginConfiguration = pluginConfiguration;
		this.pluginConfiguration.addListener(this);
		this.applicationProperties = applicationProperties;
		this.authenticatorHook = authenticatorHook;
		this.clusterNotificator = clusterNotificator;
		// A null notificator means single-node operation: updates are neither broadcast nor
		// received.
		if (this.clusterNotificator != null) {
			this.clusterNotificator.register(this);
		}
		// This must run after applicationProperties is set, because the consumer URL comes from
		// the base URL. It runs before any subclass constructor body, so an override must not
		// depend on subclass fields.
		applyConfiguration();
		logger.debug("Finished constructing SamlSsoService");

	}

	public abstract String getLoginPageUrl();

	public abstract String getRedirectUrlForLogin(final HttpServletRequest req);
	
	public abstract String getRedirectUrlForLogout(final HttpServletRequest req); 

	/**
	 * Calls the internal AuthenticatorHook to detect if there is an active login session.
	 * 
	 * @return true id the user is logged in.
	 */
	public boolean isLoggedInUser() {
		return authenticatorHook.isLoggedInUser();
	}

	public SAMLProcessor getSamlProcessor() {
		return samlProcessor;
	}

	/**
	 * Gets the configured logout URL or determines the generic default logout url.
	 * 
	 * @return the logout url
	 */

	public String getLogoutUrl() {
		String url = pluginConfiguration.getLogoutUrl();
		// Only null selects the default; an empty configured value is returned as it is.
		if (url == null) {
			return getAbsoluteBaseUrl() + Defaults.SSO_LOGOUT_URL;
		} else {
			return url;
		}
	}

	/**
	 * Generates XML metadata for the Identity Provider (IDP).
	 * 
	 * @return XML metadata as String.
	 * @see getConsumerUrl
	 */
	public String generateSamlMetadata() throws SAMLProcessorException {
		// Callers get null rather than an exception while no processor could be built.
		if (!initialized) {
			logger.warn("Not initialized, returning null as metadata!");
			return null;
		} else {
			return samlProcessor.generateMetadata(getConsumerUrl());
		}
	}

	/**
	 * Defines the consumer URL. IDP's use this to send SAML responses that should result in a login.
	 * 
	 * @return the url for SAML Response objects.
	 */
	public String getConsumerUrl() {
		return getAbsoluteBaseUrl() + Defaults.SSO_LOGIN_URL;
	}

	/**
	 * Indicator if the plugin initialized successfully
	 * 
	 * @return initilaied true when all variables and preconditions are met.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Gets the base URL of the current application, including the context path.
	 * 
	 * @return the absolute base URL, e.g. https://example.com:8080/confluence, with no tailing slash.
	 */
	public String getAbsoluteBaseUrl() {
		// CANONICAL uses the configured base URL, not the host of the incoming request.
		String url = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
		logger.trace("returning absolute base URL {}", url);
		return url;
	}

	/**
	 * Gets the base URL of the current application relative to the server, including the context path.
	 * 
	 * @return the relative base URL, e.g. /confluence, with no tailing slash.
	 */

	public String getRelativeBaseUrl() {
		String absoluteUrl = getAbsoluteBaseUrl();
		String relativeUrl;
		URL url;
		try {
			url = new URL(absoluteUrl);
			relativeUrl = url.getPath();
		} catch (MalformedURLException e) {
			logger.warn("MalformedURLExeception while parsing relarive URL from " + absoluteUrl
					+ ". Returning full URL.");
			relativeUrl = absoluteUrl;
		}
		logger.debug("Relative base URL is " + relativeUrl);
		return relativeUrl;
	}

	/**
	 * Gets the URL of the SSO Servlet
	 * 
	 * @return the url as String.
	 */
	public String getSSOUrl() {
		// This is the same URL as getConsumerUrl().
		return getAbsoluteBaseUrl() + Defaults.SSO_LOGIN_URL;
	}

	/**
	 * Maps the incoming request with the configuration to find a redirect URL if desired.
	 * 
	 * @param request
	 *            the HTTP request from the client
	 * @return redirectUrl if configuration is matched, else null.
	 */

	public String getRedirectURLForRequest(HttpServletRequest request) {
		// Log the request for debug/trace
		if (logger.isTraceEnabled()) {
			logger.trace("Request is for {} | {}", request.getRequestURL().toString(),
					request.getQueryString());
			String servletPath = request.getServletPath();
			logger.trace("Servlet path is {}", servletPath);
		}

		// Check old URL forwarding parameters
		boolean overrideLogOutURL = pluginConfiguration.isOverrideLogoutUrl();
		boolean redirectLogin = pluginConfiguration.isOverrideLoginUrl();

		// Do nothing if overriding is disabled
		if (!overrideLogOutURL && !redirectLogin) {
			// This returns before any request parameter or header is read.
			return null;
		}

		// Do not redirect if the nosso parameter is present
		String nossoParameter = request.getParameter("nosso");
		// The parameter only needs to be present; even an empty value suppresses the redirect.
		if (nossoParameter != null) {
			logger.trace("nosso parameter is present, not redirecting");
			return null;
		}

		// Check if the user agent is on the nonSso list
		String userAgentHeader = request.getHeader("user-agent");
		for (String nonSsoUserAgent : pluginConfiguration.getNonSsoUserAgentsList()) {
			// This is a case-sensitive substring match. A request without the header never
			// matches, and an empty list entry matches every request that has one.
			if (userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent)) {
				logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
				return null;
			}
		}

		// logged in users are redirected for logout, others for login, each if enabled
		if (authenticatorHook.isLoggedInUser()) {
			// A logged-in user with the logout override off falls through to null.
			if (overrideLogOutURL) {
				return getRedirectUrlForLogout(request);
			}
		} else {
			if (redirectLogin) {
				return getRedirectUrlForLogin(request);
			} else {
				logger.trace("Login redirection is disabled, returning null");
			}
		}

		// Default for unknown behavior: do nothing

		return null;
	}

	/**
	 * Returns the logout URL for logout redirect.
	 * 
	 * @param req
	 *            the request
	 * @return the logout URL
	 */
	public String getUrlForLogoutRedirect(HttpServletRequest req) {
		return getLogoutUrl();
	}

	/**
	 * @return the currently used authenticationHook
	 */
	public AuthenticatorHook getAuthenticatorHook() {
		return authenticatorHook;
	}

	@Override
	public void configurationUpdated() {
		// Settings are reloaded before the processor is rebuilt, so the new processor sees them.
		pluginConfiguration.load();
		applyConfiguration();
		if (clusterNotificator != null) {
			logger.debug("Sending configuration updated message to the cluster");
			// Only locally made updates are broadcast.
			clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
		}
	}

	@Override
	public void receiveClusterNotification(String message) {
		if (message.equals(CONFIG_UPDATED_MESSAGE)) {
			logger.info("Configuration was updated on other cluster node. Reloading configuration.");
			// This path does not re-send the message, which keeps nodes from echoing updates back
			// and forth.
			pluginConfiguration.load();
			applyConfiguration();
		} else {
			logger.debug("Received message {} from cluster. Ignoring it.", message);
		}
	}

	protected void applyConfiguration() {
		try {
			// The consumer URL is fixed when the processor is built; a later base URL change takes
			// effect only on the next reapply.
			samlProcessor = new SAMLProcessor(getConsumerUrl(), pluginConfiguration.getIdpConfigurations());
			initialized = true;
		} catch (SAMLProcessorException e) {
			// The previous samlProcessor is kept, so getSamlProcessor() may still return it while
			// isInitialized() is false.
			logger.error("Creating SAMLProcessor failed", e);
			initialized = false;
		}
	}

}
