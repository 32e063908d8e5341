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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the product-specific SSO services. It decides whether a request should be sent to the
 * IdP, builds the plugin URLs, and keeps samlProcessor in step with the stored configuration on
 * this node and on other cluster nodes.
 */
public abstract class AbstractSamlSsoService implements PluginConfigurationListener, ClusterNotificationListener, SamlSsoService
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractSamlSsoService.class);
    
    private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";

    protected boolean initialized = false;
    
    protected final PluginConfiguration pluginConfiguration;
    protected final ApplicationProperties applicationProperties;
    protected final AuthenticatorHook authenticatorHook;
    protected final ClusterNotificator clusterNotificator;
    protected final CrowdDirectoryService crowdDirectoryService;
    
    protected SAMLProcessor samlProcessor;

    public AbstractSamlSsoService(PluginConfiguration pluginConfiguration, ApplicationProperties applicationProperties, EventPublisher eventPublisher, CrowdService crowdService, CrowdDirectoryService crowdDirectoryService, AuthenticatorHook authenticatorHook, ClusterNotificator clusterNotificator)
    {
        this.pluginConfiguration = pluginConfiguration;
        // The listener is registered before the other fields are set, so a configuration callback
        // that arrived now would see them unset.
        this.pluginConfiguration.addListener(this);
        
        this.applicationProperties = applicationProperties;
        
        this.crowdDirectoryService  = crowdDirectoryService;

        this.authenticatorHook = authenticatorHook;
        
        this.clusterNotificator = clusterNotificator;

        // clusterNotificator may be null. Both register here and send in configurationUpdated are
        // guarded, so a node without cluster support still works.
        if(this.clusterNotificator != null)
        {
            this.clusterNotificator.register(this);
        }

        // This runs before any subclass constructor body, so applyConfiguration and getConsumerUrl
        // may rely only on the fields assigned above.
        applyConfiguration();
        
        logger.debug("Finished constructing SamlSsoService");
    }

    @Override
    public abstract String getLoginPageUrl();

    @Override
    public abstract String getRedirectUrlForLogin(HttpServletRequest request);

    /**
     * Gets the redirect url.
     *
     * @param request  request for redirection, we need the params to add to the URL for later processing
     * @param loginPageName - name of the login page
     * @return url to redirect to or null, if no redirection should be done
     */
    protected String getRedirectUrlForLogin(HttpServletRequest request, String loginPageName)
    {
        // os_destination - after login
        
        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath();
        // This is the path without the context path, e.g. "/jira/login.jsp" with context "/jira"
        // gives "/login.jsp". Both the login-page test and the enforced-SSO regexes use it.
        String path = requestURI.substring(contextPath.length());
        
        // We are already on the originally configured login page, and the user is not logged in yet,
        // it would appear if the IdP returned a faulty login response
        if(path.contains(loginPageName))
        {
            String referer = request.getHeader("referer");
            logger.debug("REFERER   === {}", referer);
            
            // Our referer is also the login page, so something must have gone wrong, don't redirect
            if(referer != null && referer.contains(loginPageName))
            {
                logger.debug("Referer {} contains {}, not redirecting", referer, loginPageName);
                return null;
            }
            
            String os_destination = request.getParameter("os_destination");
            
            if(os_destination == null) 
            {
                // TODO - make sure we log in when entering the login url
                
                // for now with no destination defined we just return to the SSO url
                
                return getSSOUrl();
            }
            
            // The unencoded value is kept for matching the non-SSO list. The encoded one must be a
            // single query parameter value, e.g. "/browse/X-1?a=b" becomes
            // "%2Fbrowse%2FX-1%3Fa%3Db".
            String rawDestination = os_destination;
            try
            {
                os_destination = URLEncoder.encode(os_destination, "UTF-8");
                logger.debug("Re-encoded destination is {}", os_destination);
            }
            catch (UnsupportedEncodingException e)
            {
                // THIS SHOULD NEVER HAPPEN!
                logger.error("URLencoding failed, THIS SHOULD NEVER HAPPEN!", e);
            }
            
            // Check if os_destination is a non-sso link, if so, don't redirect
            for(String nonSsoDestination : pluginConfiguration.getNonSsoDestinationsList())
            {
                // Non-SSO destinations match as plain substrings, not as regexes.
                if(rawDestination.contains(nonSsoDestination))
                {
                    logger.debug("Not redirecting, this is a non-sso link url: {}", os_destination);
                    return null;
                }
            }
            
            // If no errors, redirect to IdP
            return getSSOUrl() + "?redirectTo=" + os_destination;
            
        }
        else
        {
            // the request was for a different page, check if we are configured to redirect those pages
            
            for(String enforcedSsoDestination : pluginConfiguration.getEnforceSsoDestinationsList())
            {
                // Pattern.matches compiles the regex on each call and must match the whole path,
                // query excluded. "/secure/.*" matches "/secure/Dashboard.jspa", but "/secure"
                // matches only that exact path. The first matching entry wins.
                if(Pattern.matches(enforcedSsoDestination, path))
                {
                    String queryString = request.getQueryString();
                    
                    String pathWithQueryString = path;
                    if(queryString != null)
                    {
                        // The query string is appended before encoding, so the whole target
                        // survives as one redirectTo value.
                        pathWithQueryString = pathWithQueryString + "?" + queryString;
                    }
                    
                    String encodedPathWithQueryString = null;
                    try
                    {
                        encodedPathWithQueryString = URLEncoder.encode(pathWithQueryString, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // THIS SHOULD NEVER HAPPEN!
                        logger.error("Encoding " + queryString + " failed, THIS SHOULD NEVER HAPPEN", e);
                    }
                    
                    logger.debug("QUERYSTRING === {}", queryString);
                    logger.debug("PATHWQSTR   === {}", pathWithQueryString);
                    logger.debug("EPATHWQSTR  === {}", encodedPathWithQueryString);

                    String redirectURL = getSSOUrl() + "?redirectTo=" + encodedPathWithQueryString;
                    
                    logger.debug("URL matched erforced SSO Regex {}, redirecting to {}", path, redirectURL);
                    
                    return redirectURL;
                }
            }
            
            // not on the login page and no enforced SSO destination matched, so no redirection
            return null;
        }
    }

    @Override
    public abstract String getRedirectUrlForLogout(HttpServletRequest request);

    @Override
    public abstract boolean prepareUser(SAMLResponseContent samlResponse, boolean allowCreate, boolean allowUpdate) throws UserPreparationException;

    @Override
    public boolean isLoggedInUser()
    {
        return authenticatorHook.isLoggedInUser();
    }
    
    /**
     * Gives access to the saml processor, for other classes.
     */
    @Override
    public SAMLProcessor getSamlProcessor()
    {
        return samlProcessor;
    }
    
    @Override
    public String generateSamlMetadata() throws SAMLProcessorException
    {
        if(!initialized)
        {
            logger.warn("Not initialized, returning null as metadata!");
            return null;
        }
        // This returns null instead of throwing while initialized is false.
        return samlProcessor.generateMetadata(getConsumerUrl());
    }
    
    @Override
    public String getConsumerUrl()
    {
        // The string is identical to getSSOUrl, but each is built separately, so changing one does
        // not change the other.
        return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
    }
    
    @Override
    public boolean isInitialized()
    {
        return initialized;
    }
    
    @Override
    public String getAbsoluteBaseUrl()
    {
        // CANONICAL yields the configured absolute base URL, not the host the request arrived on.
        String url = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        logger.trace("returning absolute base URL {}", url);
        return url;
    }
    
    @Override
    public String getRelativeBaseUrl()
    {
        String url = applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL);
        return url;
    }
    
    @Override
    public String getSSOUrl()
    {
        return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
    }
    
    @Override
    public String getRedirectURLForRequest(HttpServletRequest request)
    {
        if(logger.isTraceEnabled())
        {
            logger.trace("Request is for {} | {}",request.getRequestURL().toString(),request.getQueryString());

            String servletPath = request.getServletPath();
            logger.trace("Servlet path is {}", servletPath);
        }
        
        // The checks run in this order: both switches off, the nosso parameter, non-SSO user
        // agents, then login state. Any of them can end with null.
        boolean overrideLogOutURL = pluginConfiguration.isOverrideLogoutUrl();
        boolean redirectLogin = pluginConfiguration.isOverrideLoginUrl();
        
        if(!overrideLogOutURL && !redirectLogin)
        {
            return null;
        }

        if  (request.getParameter("nosso") != null) {
        	logger.trace("nosso parameter is present, not redirecting");
        	return null;
        }
        
        String userAgentHeader = request.getHeader("user-agent");
        for(String nonSsoUserAgent : pluginConfiguration.getNonSsoUserAgentsList())
        {
            // A request without a User-Agent header never matches this list.
            if(userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent))
            {
                logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
                return null;
            }
        }
        

        // A logged-in user is redirected only for logout, and only when logout override is on.
        if(authenticatorHook.isLoggedInUser())
        {
            if(overrideLogOutURL)
            {
                return getRedirectUrlForLogout(request);
            }
            return null;
        }
        else
        {
            // we should include a refferer tracking here, so we can prevent direct calls to login Page which are not coming from google apps.

            if(redirectLogin)
            {
                return getRedirectUrlForLogin(request);
            }
            // Login page is deactivated, so we do not redirect and igonore this case
            logger.trace("Login redirection is disabled, returning null");
            return null;
        }
    }
    
    @Override
    public AuthenticatorHook getAuthenticatorHook()
    {
        return authenticatorHook;
    }
    
    /**
     * Reloads the configuration if pluginConfiguration changed.
     * Recreates samlProcessor and notifies the other cluster nodes.
     */
    @Override
    public void configurationUpdated()
    {
        pluginConfiguration.load();
        applyConfiguration();
      
        if(clusterNotificator != null)
        {
            logger.debug("Sending configuration updated message to the cluster");
            clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
        }
    }
    
    @Override
    public void receiveClusterNotification(String message)
    {
        if(message.equals(CONFIG_UPDATED_MESSAGE))
        {
            logger.info("Configuration was updated on other cluster node. Reloading configuration.");
            pluginConfiguration.load();
            applyConfiguration();
        }
        else
        {
            logger.debug("Received message {} from cluster. Ignoring it.", message);
        }
    }
    
    protected void applyConfiguration()
    {
        logger.debug("Reading writable directories");
        
        try
        {
            // If construction throws, samlProcessor keeps its previous instance, or null on the
            // first run, while initialized becomes false.
            samlProcessor = new SAMLProcessor(getConsumerUrl(), pluginConfiguration.getIdpConfigurations());
            initialized = true;
        }
        catch (SAMLProcessorException e)
        {
            logger.error("Creating SAMLProcessor failed", e);
            initialized = false;
        }
    }

    @Override
    public final boolean checkForSamlSsoAuthenticator()
    {
        // Check that com.priritor.samlsso.authenticator.SamlSsoAuthenticator is active.
        Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        // An instanceof check is not possible because the class is loaded by another class loader,
        // so we test for the names of the interfaces
        Class<?>[] interfaces = authenticator.getClass().getInterfaces();
        for(int i = 0; i < interfaces.length; i++)
        {
            if(interfaces[i].getName().equals("com.priritor.samlsso.authenticator.SamlSsoAuthenticator"))
            {
                logger.debug("Authenticator {} implements SamlSsoAuthenticator", authenticator.getClass().getName());
                return true;
            }
        }
        logger.debug("Authenticator {} does not implement SamlSsoAuthenticator", authenticator.getClass().getName());
        return false;
    }

    /**
     * Return true for SSO implementations specific to Jira 7
     */
    @Override
    public boolean isJira7() 
    {
        return false;
    }

    /**
     * Return true for SSO implementations specific to Jira 6
     */
    @Override
    public boolean isJira6() 
    {
        return false;
    }

    /**
     * Return true for SSO implementations specific to service desk
     */
    @Override
    public boolean isJiraServiceDesk() 
    {        
        return false;
    }

    /**
     * Return true for SSO implementations specific to confluence
     */
    @Override
    public boolean isConfluence() 
    {
        return false;
    }

}
