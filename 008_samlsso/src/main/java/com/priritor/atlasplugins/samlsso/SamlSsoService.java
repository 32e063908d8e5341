package com.priritor.atlasplugins.samlsso;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificationListener;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML SSO Service
 */
public abstract class SamlSsoService implements PluginConfigurationListener, ClusterNotificationListener{
	/**
	 * Slf4j Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(SamlSsoService.class);
	/**
	 * clusterNotificator may not exist, so it may also be null
	 */
	protected final ClusterNotificator clusterNotificator;
	/**
	 * Plugin configuration
	 */
	protected final PluginConfiguration pluginConfiguration;
	/**
	 * SALs ApplicationProperties, will provide us with the base URL of JIRA
	 */
	protected final ApplicationProperties applicationProperties;
	/**
	 *  Handles the SAML-specific things
	 */
	protected final SAMLProcessor samlProcessor;
	/**
	 * AuthenticatorHook for JIRA-compatible authentication
	 */
	protected final AuthenticatorHook authenticatorHook;
	/**
	 * String message to notify the cluster that configuration was changed and the SAML Processor needs to be reloaded
	 */
	private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";
	
	/**
	 * Constructs a SamlSsoService.
	 * 
	 * @param pluginConfiguration plugin configuration to load from
	 * @param applicationProperties ApplicationProperties which allow you the reading of the base URL
	 * @param transactionTemplate TransactionTemplate for wrapping necessary transactions
	 * @param eventPublisher EventPublisher to notify JIRA of login events
	 * @param crowdService CrowdService to authenticate users
	 * @param crowdDirectorySerivce CrowdDirectoryService for reading the directories
	 * @param authenticatorHook authenticator hook for setting JIRA session cookies
	 * @param clusterNotificator object to notify the other cluster nodes to update their SamlProcessor and for receiving updates from them
	 */
	public SamlSsoService(PluginConfiguration pluginConfiguration, ApplicationProperties applicationProperties, 
			TransactionTemplate transactionTemplate, EventPublisher eventPublisher, 
			CrowdService crowdService, CrowdDirectoryService crowdDirectorySerivce, AuthenticatorHook authenticatorHook, ClusterNotificator clusterNotificator)
	{
		this.pluginConfiguration = pluginConfiguration;
		// Registering here lets configurationUpdated reload the IdP certificate whenever the
		// stored configuration changes.
		this.pluginConfiguration.addListener(this);
		this.applicationProperties = applicationProperties;
		this.authenticatorHook = authenticatorHook;
		
		this.clusterNotificator = clusterNotificator;
		
		//initialize SAMLProcessor
		try {
			// The processor is built once and the field is final, so only its certificate is
			// swapped later and getSamlProcessor always hands out this same instance.
			samlProcessor = new SAMLProcessor();
			samlProcessor.setIdpCertificate(pluginConfiguration.getBase64encodedCertificate());
		} catch (SAMLProcessorException e) {
			// A certificate failure during construction stops the service from being created; the
			// same failure in updateSamlProcessor is only logged.
			throw new RuntimeException("Initializing SAMLProcessor failed!", e);
		}
		
		// Without a notificator this node neither broadcasts nor receives configuration changes,
		// so other nodes keep their old certificate.
		if(this.clusterNotificator != null)
			this.clusterNotificator.register(this);
		
		logger.debug("Finished constructing SamlSsoService");
	}
	
	/**
	 * @return URL of login page including login form. Login via SSO will be attempted when clicking a link to this page.
	 */
	abstract public String getLoginPageUrl();
	
	/**
	 * Gets the redirect URL which should be shown when an unauthenticated user wants to log in
	 * 
	 * @param httpServletRequest request for cases in which a relayState parameter with the destination is wanted
	 * @return Redirect URL for login
	 */
	abstract public String getRedirectUrlForLogin(HttpServletRequest httpServletRequest);
	/**
	 * Gets the redirect URL which should be shown when an authenticated user wants to log out 
	 * 
	 * @param httpServletRequest request for cases in which a relayState parameter with the destination is wanted
	 * @return Redirect URL for logout
	 */
	abstract public String getRedirectUrlForLogout(HttpServletRequest httpServletRequest);
	
	/**
	 * Is the actual user of the current JIRA session logged in?
	 * 
	 * @return true if the user is logged in, false if the user is not logged in
	 */
	public boolean isLoggedInUser()
	{
		return authenticatorHook.isLoggedInUser();
	}
	
	
	/**
	 * Gets the SAMLProcessor for SAML-specific operations
	 * 
	 * @return current SamlProcessor
	 */
	public SAMLProcessor getSamlProcessor() {
		return samlProcessor;
	}
	
	/**
	 * Get the URL which transfers the user to the IdP's logout URL
	 * 
	 * @return the logout URL to which the user will be redirected when logging out
	 */
	public String getLogoutUrl() {
		// A configured logout URL wins; only when none is set is the plugin's own logout servlet
		// under the canonical base URL used.
		String url = pluginConfiguration.getLogoutUrl();
		if (url == null)
			return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso/logout";
		else 
			return url;
	}
	/**
	 * Generates the SP metadata which can be imported in the IdP
	 * 
	 * @return String containing the metadata
	 */
	public String generateSamlMetadata() throws SAMLProcessorException
	{
		if(samlProcessor == null){
			//not initialized yet... return null
			logger.warn("Not initialized, returning null as metadata!");
			return null;
		} else {
			//generate the metadata from the SAMLProcessor and plugin configuration
			return samlProcessor.generateMetadata(getConsumerUrl());
		}
	}
	
	/**
	 * Gets the URL on this JIRA instance where the user gets logged in
	 * 
	 * @return consumer URL
	 */
	public String getConsumerUrl()
	{
		// Builds the same address as getSSOUrl; the metadata advertises this one, so both must
		// stay in step.
		return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
	}
	
	/**
	 * Returns whether the plugin is initialized. If this is false, it makes no sense to configure users to work with SAML SSO.
	 * 
	 * @return true, if the SAMLProcessor, the Authenticator and the IdP's URL are present. Else, false.
	 */
	public boolean isInitialized()
	{
		// An empty IdP URL counts as not initialized, just like a missing one.
		return samlProcessor!=null && authenticatorHook != null && pluginConfiguration.getIdpUrl() != null && ! pluginConfiguration.getIdpUrl().isEmpty();
	}
	
	/**
	 * Returns the absolute (CANONICAL) base URL of JIRA
	 * 
	 * @return the absolute JIRA base URL, e.g. http://localhost:8080/jira
	 */
	public String getAbsoluteBaseUrl()
	{
		// CANONICAL uses the configured base URL rather than the request's host, so generated URLs
		// are the same however the client reached the server.
		return applicationProperties.getBaseUrl(UrlMode.CANONICAL);
	}
	
	/**
	 * Returns the relative (CANONICAL) base URL of JIRA
	 * 
	 * @return the relative JIRA base URL, e.g. /jira
	 */
	public String getRelativeBaseUrl()
	{
		String absoluteUrl = getAbsoluteBaseUrl();
		String relativeUrl;
		try {
			URL url = new URL(absoluteUrl);
			relativeUrl = url.getPath();
		} catch (MalformedURLException e) {
			logger.warn("MalformedURLExeception while parsing relarive URL from " + absoluteUrl + ". Returning full URL.");
			relativeUrl = absoluteUrl;
		}					
		logger.debug("Relative base URL is " + relativeUrl);
		
		return relativeUrl;
	}
	/**
	 * Returns the URL for the SSO Servlet
	 * 
	 * @return the URL for the SSO servlet, e.g. https://jira.example.com/jira/plugins/servlet/samlsso
	 */
	public String getSSOUrl()
	{
		return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
	}
	
	/**
	 * Gets a URL to redirect the user to automatically or null if redirection is disabled, the user is logged in or this is not an URL which should be redirected
	 * @param request HttpServletRequest of the incoming request
	 * @return null, no redirection needed, else a redirect URL
	 */
	public String getRedirectURLForRequest(HttpServletRequest request)  {	
		
		logger.debug("Request is for {} | {}", request.getRequestURL().toString(), request.getQueryString());
		//get servlet path of request
		String servletPath = request.getServletPath();
		logger.debug("Servlet path is {}", servletPath);
		boolean overrideLogOutURL = pluginConfiguration.isOverrideLogoutUrl(); // may this plugin overrule logout if the user would not like it?
		boolean redirectLogin = pluginConfiguration.isOverrideLoginUrl(); // may this plugin overrule login if the user would not like it?
		
		// if redirecition is disabled via config, return null
		if(!overrideLogOutURL && !redirectLogin)
			return null;	
		
		// check for nosso parameter
		if(request.getParameter("nosso") != null) {
			logger.debug("nosso parameter is present, not redirecting");
			return null;
		}
		
		//check for clients which should not be redirected to SSO
		String userAgentHeader = request.getHeader("user-agent");
		
		// A substring test on the User-Agent header. A request without the header never matches,
		// and an empty list entry matches every request that has one.
		for(String nonSsoUserAgent : pluginConfiguration.getNonSsoUserAgentsList()){
			if(userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent)) {
				logger.debug("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
				return null;
			}
		}
		
		//if the user is logged in, redirect only if plugin may overrule logout if configured
		if(authenticatorHook.isLoggedInUser()) {
			if(overrideLogOutURL) {
				return getRedirectUrlForLogout(request);
			}
			else {
				return null;
			}
		//if the user is not logged in, login redirection must be enabled
		} else if (redirectLogin){
			return getRedirectUrlForLogin(request);
		} else {
			logger.debug("Login redirection is disabled, returning null");
			return null;
		}
	}
	
	/**
	 * Gets the logout URL to which an user should be redirected after logout, same as {@link SamlSsoService#getLogoutUrl()}
	 * @return a String containing the URL, to which an user should be redirected after logout
	 */
	public String getUrlForLogoutRedirect(HttpServletRequest req)
	{
		return getLogoutUrl();
	}
	
	/**
	 * Returns the AuthenticatorHook for authenticating users
	 * @return AuthenticatorHook for authenticating users
	 */
	public AuthenticatorHook getAuthenticatorHook()
	{
		return authenticatorHook;
	}
	

	/**
	 * Transforms the userid using the configured regex and replacement
	 * 
	 * @param userid userid to transform
	 * @return the transformed userid, or the unchanged userid if no regex is configured
	 */
	public String transformUserid(String userid)
	{
		//get transformation settings, replace NULL with empty string
		String regex = pluginConfiguration.getUseridTransformationRegex();
		// A missing regex means no transformation. A missing replacement becomes empty, so matched
		// text is removed.
		regex = (regex == null) ? "" : regex;
		
		String replacement =  pluginConfiguration.getUseridTransformationReplacement();
		replacement = (replacement == null) ? "" : replacement;
		
		// if the regex is empty, no transformation should be applied
		if(regex.isEmpty())
		{
			logger.debug("Transformation regex is empty, retuning {}", userid);
			return userid;
		}
		
		//actually transform the userid
		String transformed = userid.replaceAll(regex, replacement);
		
		// replaceAll treats the regex and the replacement as patterns, so $1 in the replacement
		// refers to a group. Example: regex "@.*$" with an empty replacement turns "alice@corp"
		// into "alice".
		logger.debug("Transformed userid {} to {} using regex {}\u00a0and replacement {}", new String[] {userid, transformed, regex, replacement});
		
		return transformed;
	}

	/**
	 * Runs on the node where the configuration was saved: it reloads locally, then broadcasts.
	 * Receivers only reload and never rebroadcast, so the message cannot bounce around the
	 * cluster.
	 */
	@Override
	/**
	 * This method is invoked by the PluginConfiguration upon configuration changes. This implementation reloads the IdP certificate in the SAMLProcessor.
	 */
	public void configurationUpdated() {
		
		//update the SamlProcessor
		updateSamlProcessor();
		
		//send message to other cluster nodes to get them to update their configuration
		if(clusterNotificator != null)
		{
			logger.debug("Sending configuration updated message to the cluster");
			clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
		}
		
	}
	
	/**
	 * This method is invoked by the cluster notificator and informs us of configuration updates on another cluster node.
	 * This implementation reloads the IdP certificate in the SAMLProcessor.
	 * 
	 * @param message String data which was sent from another cluster node.
	 * 
	 */
	@Override
	public void receiveClusterNotification(String message) {
			
		//reload the SAMLProcessor in case someone sent the configuration updated message
		if(message.equals(CONFIG_UPDATED_MESSAGE))
		{
			// Only the exact configUpdated string triggers a reload; anything else is logged and
			// dropped.
			logger.info("Configuration was updated on other cluster node");
			updateSamlProcessor();
		} else
		{
		  logger.debug("Received message {} from cluster. Ignoring it.", message);
		}
	}
	/**
	 * Method for handling an updated configuration: Set the SAMLProcessor's IdP certificate
	 */
	protected void updateSamlProcessor()
	{
		//Reload the IdP certificate into the SAMLProcessor
		logger.debug("Reloading IdP certificate");
		try {
			// The exception is logged, not rethrown, so neither the configuration listener nor
			// cluster message handling is interrupted.
			samlProcessor.setIdpCertificate(pluginConfiguration.getBase64encodedCertificate());
		} catch (SAMLProcessorException e) {
			logger.error("SAMLEception while updating certificate. This should not happen, the certificate validity should have been checked during configuration update", e);
		}
	}
}
