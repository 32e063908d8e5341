/*
 * Base SAML SSO service that builds a SAMLProcessor from the plugin configuration, decides whether
 * a request is sent to a login or logout URL, and keeps configuration in step across cluster
 * nodes. The constructor registers with the configuration and, if one is given, the cluster
 * notificator, then builds the processor through applyConfiguration, whose outcome sets the
 * initialized flag that metadata generation checks. A local configuration update reloads, rebuilds
 * the processor and broadcasts a fixed message; a node receiving that message reloads and rebuilds
 * without broadcasting again. Subclasses supply the login page, redirect targets and user
 * preparation.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificationListener;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;
import com.priritor.samlprocessor.SAMLResponseContent;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for SamlSsoService, to be sub-classed with application specific details.
 *
 */
public abstract class AbstractSamlSsoService implements PluginConfigurationListener, ClusterNotificationListener, SamlSsoService {

	private static final Logger logger = LoggerFactory.getLogger(AbstractSamlSsoService.class);
	/**
	 * Payload sent by configurationUpdated and matched exactly by receiveClusterNotification, so
	 * both sides depend on this one string.
	 */
	private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";
    
	/**
	 * Set only by applyConfiguration: true once the processor is built, false if building threw;
	 * while false, generateSamlMetadata returns null.
	 */
	protected boolean initialized = false;
	
	protected final PluginConfiguration pluginConfiguration;
	protected final ApplicationProperties applicationProperties;
    protected final AuthenticatorHook authenticatorHook;
	protected final ClusterNotificator clusterNotificator;
    /**
     * Replaced on each successful applyConfiguration; a failed rebuild leaves the previous
     * processor in place while initialized turns false, and a failure in the constructor leaves it
     * null.
     */
    protected SAMLProcessor samlProcessor;

	public AbstractSamlSsoService(PluginConfiguration pluginConfiguration, ApplicationProperties applicationProperties,
                                  EventPublisher eventPublisher, CrowdService crowdService,
                                  CrowdDirectoryService crowdDirectorySerivce,
                                  AuthenticatorHook authenticatorHook,
                                  ClusterNotificator clusterNotificator) {
		this.pluginConfiguration = pluginConfiguration;
		// Registering here means later configuration changes reach configurationUpdated on this
		// instance.
		this.pluginConfiguration.addListener(this);
        this.applicationProperties = applicationProperties;
        this.authenticatorHook = authenticatorHook;
		this.clusterNotificator = clusterNotificator;
        

		
        // With no notificator, updates are applied on this node only and nothing is broadcast.
        if (this.clusterNotificator != null) {
        	this.clusterNotificator.register(this);
        	//TODO: unregister listener on destruction
        }

        // A build failure here is logged rather than thrown, so construction succeeds but the
        // service stays uninitialized.
        applyConfiguration();
		
		logger.debug("Finished constructing SamlSsoService");
	}

    @Override
    public abstract String getLoginPageUrl();

    @Override
    public abstract String getRedirectUrlForLogin(HttpServletRequest httpServletRequest);
    
    @Override
    public abstract String getRedirectUrlForLogout(HttpServletRequest httpServletRequest);
    
    @Override
	public abstract boolean prepareUser(SAMLResponseContent samlResponseContent, boolean  derp)	throws UserPreparationException;
	
	@Override
	public boolean isLoggedInUser() {
		return authenticatorHook.isLoggedInUser();
	}

	@Override
	public SAMLProcessor getSamlProcessor() {
		return samlProcessor; 
	}
	
	@Override
	public String generateSamlMetadata() throws SAMLProcessorException {
        if (!initialized) {
            logger.warn("Not initialized, returning null as metadata!");
            return null;
        }
		
		// The metadata advertises the consumer URL, which is the canonical base URL followed by
		// /plugins/servlet/samlsso.
		return samlProcessor.generateMetadata(getConsumerUrl());
	}
	
	@Override
    public String getConsumerUrl() {
		return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
	}
   
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	@Override 
	public String getAbsoluteBaseUrl() {
		// CANONICAL mode gives the configured absolute base URL, including scheme and host.
		String url = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
		logger.trace("returning absolute base URL {}", url);
		return url;
	}

	@Override
	public String getRelativeBaseUrl() {
		// RELATIVE_CANONICAL gives the path-only form of the same base URL.
		String url = applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL);
		return url; 
	}

	@Override 
	public String getSSOUrl() {
		// Same value as getConsumerUrl.
		return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
	}

	
	@Override
	public String getRedirectURLForRequest(HttpServletRequest request) {
		
		// The guard keeps the request URL string from being built unless trace logging is on.
		if (logger.isTraceEnabled()) {
			logger.trace("Request is for {} | {}", request.getRequestURL().toString(), request.getQueryString());
			String servletPath = request.getServletPath();
			logger.trace("Servlet path is {}", servletPath);
		}
		
		boolean overrideLogOutURL = pluginConfiguration.isOverrideLogoutUrl();
		boolean redirectLogin = pluginConfiguration.isOverrideLoginUrl();
		
		// With both overrides off, no request is ever redirected.
		if (!overrideLogOutURL && !redirectLogin) {
			return null;
		}
		
		// Any nosso parameter disables the redirect, even one with an empty value.
		if (request.getParameter("nosso") != null) {
			logger.trace("nosso parameter is present, not redirecting");
			return null;
		}
		
		String userAgentHeader = request.getHeader("user-agent");
		// Substring match: if the list holds "curl", a header "curl/8.0" skips the redirect; a
		// missing header never matches, so the remaining checks decide.
		for (String nonSsoUserAgent: pluginConfiguration.getNonSsoUserAgentsList()) {
			if (userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent)) {
				logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
				return null;
			}
		}
		
		// A logged-in user can only get a logout redirect, never a login one.
		if (authenticatorHook.isLoggedInUser()) {
			if (overrideLogOutURL) {
				return getRedirectUrlForLogout(request);
			}
			return null;
		}
		
		// Reached only for anonymous users.
		if (redirectLogin) {	
			return getRedirectUrlForLogin(request);
		}
		
		logger.trace("Login redirection is disabled, returning null");
		return null;
	}
	
	@Override
	public AuthenticatorHook getAuthenticatorHook() {
		return authenticatorHook;
	}
	
    @Override
    public void configurationUpdated() {
    	// The reload must come first so the rebuilt processor sees the new IdP configurations.
    	pluginConfiguration.load();
        applyConfiguration();
        
        if (clusterNotificator != null) {
        	logger.debug("Sending configuration updated message to the cluster");
        	// Other nodes handle this in receiveClusterNotification, which rebuilds without
        	// sending, so the update is not echoed back.
        	clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
        }
    }

	@Override
	public void receiveClusterNotification(String message) {
		if (message.equals(CONFIG_UPDATED_MESSAGE)) {
			logger.info("Configuration was updated on other cluster node. Reloading configuration.");
			pluginConfiguration.load();
			
			applyConfiguration();
		} else {
			logger.debug("Received message {} from cluster. Ignoring it.", message);
		}
	}
	
	protected void applyConfiguration() {
		try {
			// The consumer URL is fixed into the processor when it is built, so a base URL change
			// takes effect only at the next applyConfiguration.
			samlProcessor = new SAMLProcessor(getConsumerUrl(), pluginConfiguration.getIdpConfigurations());
			initialized = true;
		} catch (SAMLProcessorException e) {
			logger.error("Creating SAMLProcessor failed", e);
			initialized = false;
		}
	}
	
	@Override
    public final boolean checkForSamlSsoAuthenticator() {
        // Reads the Seraph authenticator currently configured for the application.
        final Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        // getInterfaces lists only the interfaces the class itself declares, not those inherited
        // from superclasses or super-interfaces, so only a direct implementation matches.
        final Class<?>[] authenticatorInterfaces = authenticator.getClass().getInterfaces();

        for (int i = 0; i < authenticatorInterfaces.length; i++) {
            // The interface is matched by its fully qualified name.
            if (authenticatorInterfaces[i].getName().equals("com.priritor.samlsso.authenticator.SamlSsoAuthenticator")) {
                logger.debug("Authenticator {} implements SamlSsoAuthenticator", authenticator.getClass().getName());
                return true;
            }
        }

        logger.debug("Authenticator {} does not implement SamlSsoAuthenticator", authenticator.getClass().getName());
        return false;
    }
	
	@Override
	public boolean isJira7() {
        // Base default; subclasses may override this method and isJiraServiceDesk.
        return false;
    }
	
	@Override
	public boolean isJiraServiceDesk() {
        return false;
    }
}
