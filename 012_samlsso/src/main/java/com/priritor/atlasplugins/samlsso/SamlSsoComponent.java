/*
 * Keeps the single sign on settings for a JIRA or Confluence host in global plugin settings,
 * mirrors them in fields, and decides whether the plugin is licensed. The constructor reads the
 * licensing flags, identifies the host, registers for plugin events and then calls init, which
 * loads every stored value and builds the host-specific AuthenticatorHook. Each setter updates its
 * field and writes or removes the matching settings key in the same call, so memory and storage
 * stay in step. The login and logout redirections are pushed into MutableSecurityConfig whenever
 * those flags are set, and again from the plugin enable and disable event listeners. checkLicense
 * combines the marketplace license with a license string held in the plugin's own settings.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.priritor.license.License;
import com.priritor.license.LicenseFactory;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;
import com.priritor.samlwrapper.api.PluginProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the SAML single sign on configuration and the licensing checks.
 */
public class SamlSsoComponent {
    /**
     * Fallback group list used by init when no groupsToAddUserTo setting is stored; only the JIRA
     * hook receives the parsed groups.
     */
    public static final String DEFAULTJIRAGROUPS = "jira-users";
    /**
     * Velocity template for the failed-login page; the rendering context must supply
     * webResourceManager, pluginproperties and loginurl, while the userid, message and stacktrace
     * blocks render only when those values are set.
     */
    public static final String DEFAULTERRORPAGETEMPLATE = "" +
            "<html>\n" +
            " <head>\n" +
            "  <title>SAML single sign on failed</title>\n" +
            "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
            "  <meta name=\"decorator\" content=\"atl.general\">\n" +
            " </head>\n" +
            "  <body class=\"aui-page-focused aui-page-medium\" >\n" +
            "   <div class=\"aui-page-panel\">\n" +
            "    <div class=\"aui-page-panel-inner\">\n" +
            "     <section class=\"aui-page-panel-content\">\n" +
            "      <h1>SAML Single Sign On failed</h1>\n" +
            "      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n" +
            "      #if($userid)\n" +
            "       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n" +
            "      #end\n" +
            "      #if($message)\n" +
            "       <div class=\"aui-message error\">$message</div>\n" +
            "      #end\n" +
            "      #if($stacktrace)\n" +
            "      <a id=\"show-stacktrace-trigger\" data-replace-text=\"Hide Stack Trace\" class=\"aui-expander-trigger button\" aria-controls=\"stacktrace\">Show Stack Trace</a>\n" +
            "      <div class=\"aui-expander-content\" id=\"stacktrace\">$stacktrace</div>\n" +
            "      #end\n" +
            "     </section>\n" +
            "    </div>\n" +
            "   </div>\n" +
            " </body>\n" +
            "</html>";

    /**
     * Velocity template for the logged-out page, offering links to both loginurl (password login)
     * and ssourl (single sign on); both must be in the rendering context.
     */
    public static final String DEFAULTLOGGEDOUTPAGETEMPLATE = "" +
            "<html>\n" +
            " <head>\n" +
            "  <title>you are logged out now</title>\n" +
            "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
            "  <meta name=\"decorator\" content=\"atl.general\">\n" +
            " </head>\n" +
            " <body class=\"aui-layout aui-theme-default page-type-message\" >\n" +
            "  <section id=\"content\" role=\"main\">\n" +
            "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n" +
            "    <section class=\"aui-page-panel-content\">\n" +
            "     <div class=\"form-body\">\n" +
            "     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n" +
            "      <strong>You are logged out now</strong></p>\n" +
            "      <p>\n" +
            "       <a href=\"$loginurl\">Login again with username and password</a>\n" +
            "      </p>\n" +
            "      <p>\n" +
            "       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n" +
            "      </p>\n" +
            "     </div>\n" +
            "    </div>\n" +
            "   </section>\n" +
            "  </div>\n" +
            " </div>\n" +
            "</section>\n" +
            "</body>\n" +
            "</html>";

	private static final Logger logger = LoggerFactory.getLogger(SamlSsoComponent.class);
    private PluginSettingsFactory pluginSettingsFactory;
    /**
     * Global settings object that every setter writes through; init reads through its own freshly
     * created global settings object.
     */
    private PluginSettings pluginSettings;
    private ApplicationProperties applicationProperties;
    private SAMLProcessor samlProcessor;
    private String idpUrl;
    private String defaultRedirectUrl;
    private String logoutUrl;
    /**
     * Boolean options such as this one are persisted as the presence of a key holding "YES" and
     * read back as key != null, so an absent key means false.
     */
    private boolean redirectLogin;
    private boolean omitRequestedAuthnContext;
    private boolean enableUserForLogin;
    private boolean redirectWithPOST;
    private String relayStateParameterName;

    private String useridTransformationRegex;
    private String useridTransformationReplacement;
    private String errorPageTemplate;
    private String loggedOutPageTemplate;
    private boolean overrideLogOutURL;

    private CrowdService crowdService;
    private CrowdDirectoryService crowdDirectoryService;
    /**
     * Read once from the license handler in the constructor; checkOwnLicense matches it against
     * the license's host list.
     */
    private final String serverId;
    /**
     * Loaded by init from settings; setLicenseString updates only this field, and checkOwnLicense
     * reads it on every call.
     */
    private String licenseString = null;

    private PluginLicenseManager pluginLicenseManager;
    /**
     * Both licensing flags come from PluginProperties in the constructor and select which checks
     * checkLicense runs.
     */
    private boolean atlassianLicense = false;
    private boolean ownLicense = false;

    /**
     * Replaced by init and, for JIRA, by setGroupsToAddUserTo, so callers should fetch it through
     * getAuthenticatorHook rather than keep a reference.
     */
    private AuthenticatorHook authenticatorHook;

    private TransactionTemplate transactionTemplate;
    private EventPublisher eventPublisher;
    private HostApplication application;

    /**
     * Set once in the constructor from the application display name; any other host name aborts
     * construction.
     */
    private enum HostApplication {
        JIRA, CONFLUENCE
    }

    public SamlSsoComponent(PluginSettingsFactory pluginSettingsFactory, ApplicationProperties applicationProperties, TransactionTemplate transactionTemplate, EventPublisher eventPublisher, CrowdService crowdService, CrowdDirectoryService crowdDirectorySerivce, PluginLicenseManager pluginLicenseManager, LicenseHandler licenseHandler) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties = applicationProperties;
        this.transactionTemplate = transactionTemplate;
        this.eventPublisher = eventPublisher;
        // Registering here lets the two listener methods below receive plugin enable and disable
        // events; they read redirectLogin and overrideLogOutURL, which init fills in.
        this.eventPublisher.register(this);
        this.crowdDirectoryService = crowdDirectorySerivce;
        this.crowdService = crowdService;

        this.serverId = licenseHandler.getServerId();
        logger.debug("Server ID is ==> " + licenseHandler.getServerId());

        this.pluginLicenseManager = pluginLicenseManager;
        String licenseProp = PluginProperties.get("licensingEnabled");
        String ownLicenseProp = PluginProperties.get("ownLicensing");

        // Only a case-insensitive "true" enables a check; a missing property or any other value
        // leaves it off.
        if(licenseProp != null && licenseProp.equalsIgnoreCase("true")) {
            this.atlassianLicense = true;
            logger.info("Atlassian licensing is enabled.");
        } else {
            this.atlassianLicense = false;
            logger.info("Atlassian licensing is disabled.");
        }
        if(ownLicenseProp != null && ownLicenseProp.equalsIgnoreCase("true")) {
            this.ownLicense = true;
            logger.info("Resolution licensing is enabled.");
        } else {
            this.ownLicense = false;
            logger.info("Resolution licensing is disabled.");
        }

        String applicationName = applicationProperties.getDisplayName();
        logger.debug("Host application is " + applicationName);

        // The display name is matched case-insensitively, so "Jira" or "jira" also select JIRA.
        if(applicationName.equalsIgnoreCase("JIRA")) {
            this.application = HostApplication.JIRA;
        } else if(applicationName.equalsIgnoreCase("Confluence")) {
            this.application = HostApplication.CONFLUENCE;
        } else {
            logger.error("Host application " + applicationName + " is not known");
            throw new RuntimeException("Host application " + applicationName + " is not known");
        }

        // init must run after application is set, because it chooses the AuthenticatorHook from
        // it.
        init();
    }

    @EventListener
    /**
     * Removes the login/logout URL redirection when the plugin gets disabled.
     */
    public void onPluginDisabledEvent(PluginDisabledEvent evt) {
        // Acts only when login redirection is configured and the disabled plugin's key equals this
        // plugin's key from PluginProperties.
        if(redirectLogin && evt.getPlugin().getKey().equals(PluginProperties.get("pluginkey"))) {
            logger.warn("================================================================");
            logger.warn("Plugin is being disabled, removing login/logout URL redirection.");
            MutableSecurityConfig.removeMutableSecurityConfig(true);
        }
    }

    @EventListener
    /**
     * Restores the login/logout URL redirection when the plugin gets enabled.
     */
    public void onPluginEnabledEvent(PluginEnabledEvent evt) {
        // No plugin key check is made here, so any plugin enable event re-applies both
        // redirections whenever redirectLogin is true; the logout redirection follows
        // overrideLogOutURL.
        if(redirectLogin) {
            logger.warn("================================================================");
            logger.warn("Plugin is being enabled, adding login/logout URL redirection.");
            MutableSecurityConfig.redirectLoginToPlugin(redirectLogin);
            MutableSecurityConfig.redirectLogoutToPlugin(overrideLogOutURL);
        }
    }

	/**
	 * Loads the configuration from the plugin settings. Called from the constructor.
	 */
	public void init() {
        logger.debug("Initializing SamlSsoComponent...");
		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        // May be null when no license string was ever stored; checkOwnLicense then reports no
        // license installed.
        licenseString = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:LicenseString");
        defaultRedirectUrl  = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:defaultRedirectUrl");
		// A missing redirect target falls back to the site root "/"; this fallback is not written
		// back to settings.
		if(defaultRedirectUrl == null) {
		    defaultRedirectUrl = "/";
		    logger.warn("Default redirect URL is not set in configuration, assuming " + defaultRedirectUrl);
        }

        String base64encodedCertificate = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:base64encodedIdPCertificate");

		// If the SAMLProcessor constructor throws, samlProcessor keeps its previous value (null on
		// the first call), which makes isInitialized return false and generateSamlMetadata return
		// null.
		try {
			samlProcessor = new SAMLProcessor();

			idpUrl  = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:idpUrl");
			// The stored certificate is handed to the processor only when an IdP URL exists;
			// without one the processor is left without a certificate.
			if(idpUrl == null) {
				logger.warn("IdP URL is not set in configuration.");
			} else {
				samlProcessor.setIdpCertificate(base64encodedCertificate);
			}
		} catch (SAMLProcessorException e) {
			logger.error("Initializing SAMLProcessor failed!", e);
		}

        // redirectLogin is false if the database entry is not set, else it is true
        redirectLogin = pluginSettings.get("com.priritor.atlasplugins.samlsso:setLoginUrl") != null;
        // Calling the setter rather than only assigning also pushes the stored value into
        // MutableSecurityConfig, so the redirection is active right after startup; it rewrites the
        // same key as a side effect.
        setRedirectLogin(redirectLogin);
        overrideLogOutURL = pluginSettings.get("com.priritor.atlasplugins.samlsso:overrideLogOutURL") != null;
        // Same pattern for logout: applies the stored flag to MutableSecurityConfig and
        // re-persists it.
        setOverrideLogOutURL(overrideLogOutURL);
        // Goes through setLogoutUrl so an empty stored value is normalised to null.
        setLogoutUrl((String) pluginSettings.get("com.priritor.atlasplugins.samlsso:logoutUrl"));

        enableUserForLogin = pluginSettings.get("com.priritor.atlasplugins.samlsso:enableUserForLogin") != null;
		omitRequestedAuthnContext = pluginSettings.get("com.priritor.atlasplugins.samlsso:omitRequestedAuthnContext") != null;
        redirectWithPOST = pluginSettings.get("com.priritor.atlasplugins.samlsso:redirectWithPOST") != null;
        this.relayStateParameterName = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:relayStateParameterName");
        // The default "RelayState" is written to settings through the setter, so after the first
        // init the key always exists.
        if(this.relayStateParameterName == null) {
            this.setRelayStateParameterName("RelayState");
        }

        String groupsToAddUserToString = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:groupsToAddUserTo");
        if(groupsToAddUserToString == null) {
            groupsToAddUserToString = DEFAULTJIRAGROUPS;
        }

        // Example: "jira-users, ,devs" splits into three parts; the blank middle part is skipped,
        // while " devs" is kept with its leading space because trim is used only for the emptiness
        // test.
        String[] groupArray = groupsToAddUserToString.split(",");
        List<String> groupList = new ArrayList<String>(groupArray.length);
        for (int i = 0; i < groupArray.length; i++) {
            if(!groupArray[i].trim().isEmpty()) {
                groupList.add(groupArray[i]);
            } else {
                logger.warn("Skipping empty String from com.priritor.atlasplugins.samlsso:groupsToAddUserTo");
            }
        }

        // Either value may be null; transformUserid treats null as an empty string.
        this.useridTransformationRegex = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:useridTransformationRegex");
        this.useridTransformationReplacement = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:useridTransformationReplacement");

        // A stored template replaces the default only when present; empty stored strings are not
        // expected because setErrorPageTemplate removes the key for them.
        String loadedErrorPageTemplate = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:errorPageTemplate");
        if(loadedErrorPageTemplate == null) {
            this.errorPageTemplate = DEFAULTERRORPAGETEMPLATE;
        } else {
            this.errorPageTemplate = loadedErrorPageTemplate;
        }

        String loadedLoggedOutPageTemplate = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:loggedOutPageTemplate");
        if(loadedLoggedOutPageTemplate == null) {
            this.loggedOutPageTemplate = DEFAULTLOGGEDOUTPAGETEMPLATE;
        } else {
            this.loggedOutPageTemplate = loadedLoggedOutPageTemplate;
        }

        // The hook receives enableUserForLogin and the group list by value at construction, so
        // later changes reach a hook only when one is rebuilt here or in setGroupsToAddUserTo.
        switch (application) {
            case CONFLUENCE:
                this.authenticatorHook = new ConfluenceAuthenticatorHook(this.transactionTemplate);
                break;
            case JIRA:
                this.authenticatorHook = new JiraAuthenticatorHook(this.transactionTemplate, groupList, this.enableUserForLogin, this.eventPublisher, this.crowdService, this.crowdDirectoryService);
                break;
            default:
                throw new AuthenticatorHookException("Invalid Host application: " + application);
        }

		if(logger.isDebugEnabled()) {
			logger.debug("idpUrl: " + idpUrl);
			logger.debug("defaultRedirectUrl: " + defaultRedirectUrl);
			logger.debug("RelayStateParameter: " + (this.relayStateParameterName == null ? "none set" : this.relayStateParameterName));
			logger.debug("omitRequestedAuthnContext: " + omitRequestedAuthnContext);
            logger.debug("redirectWithPOST: " + redirectWithPOST);
			// These warnings are emitted only when debug logging is on, because they sit inside
			// the isDebugEnabled block.
			if(samlProcessor == null) {
				logger.warn("SAMLSSOPlugin is not initialized, please check the configuration.");
			} else {
				if(samlProcessor.getIdpCertificate() == null) {
					logger.debug("No IdP-Certificate set, signature validation is disabled.");
				} else {
					logger.debug("IdP-Certificate: " + samlProcessor.getIdpCertificate().toString());
				}
			}
		}
	}

	/**
	 * @return the SAMLProcessor initialized with the SP and IdP info
	 */
    public SAMLProcessor getSamlProcessor() {
        return samlProcessor;
    }

    public boolean isShowGroupField() {
	    // The group field is shown only for JIRA, since only the JIRA hook is given a group list.
	    if(application==HostApplication.JIRA) {
	        return true;
        }
        return false;
    }

    public boolean isJIRA() {
        return (application==HostApplication.JIRA);
    }

    public boolean isConfluence() {
        return (application==HostApplication.CONFLUENCE);
    }

    public boolean isRedirectLogin() {
        return redirectLogin;
    }

    public boolean isEnableUserForLogin() {
        return enableUserForLogin;
    }

    public boolean isRedirectWithPOST() {
        return redirectWithPOST;
    }

    public void setEnableUserForLogin(boolean enable) {
        this.enableUserForLogin = enable;

        // Stores the flag as key presence so init reads it back with != null; false removes the
        // key rather than storing a value.
        if(this.enableUserForLogin) {
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:enableUserForLogin", "YES");
        } else {
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:enableUserForLogin");
        }
    }

    public void setRedirectWithPOST(boolean redirectWithPOST) {
        this.redirectWithPOST = redirectWithPOST;

        if(this.redirectWithPOST) {
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:redirectWithPOST", "YES");
        } else {
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:redirectWithPOST");
        }
    }

    /**
     * If true, enable local security config to redirect login to this plugin.
     */
    public void setRedirectLogin(boolean redirectLogin) {
        this.redirectLogin = redirectLogin;

        // Redirect the login URL to the plugin.
        MutableSecurityConfig.redirectLoginToPlugin(redirectLogin);

        if(redirectLogin) {
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:setLoginUrl", "YES");
        } else {
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:setLoginUrl");
        }
    }

    public boolean isOverrideLogOutURL() {
        return overrideLogOutURL;
    }

    public void setOverrideLogOutURL(boolean overrideLogOutURL) {
        this.overrideLogOutURL = overrideLogOutURL;

        // Redirect the logout URL to the plugin.
        MutableSecurityConfig.redirectLogoutToPlugin(overrideLogOutURL);

        if(overrideLogOutURL) {
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:overrideLogOutURL", "YES");
        } else {
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:overrideLogOutURL");
        }
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {

	    // Both null and "" clear the stored key and leave the field null, so callers cannot store
	    // an empty logout URL.
	    if(logoutUrl==null || logoutUrl.isEmpty()) {
            logoutUrl = null;
            this.logoutUrl = null;
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:logoutUrl");
        } else {
            this.logoutUrl = logoutUrl;
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:logoutUrl", logoutUrl);
        }
    }

    /**
	 * Create the XML metadata needed to trust the SP.
	 * @return the generated XML metadata
	 */
	public String generateSamlMetadata() throws SAMLProcessorException {
		// Returns null rather than throwing when the processor was never created; otherwise the
		// metadata advertises getConsumerUrl as the assertion consumer endpoint.
		if(samlProcessor == null) {
            logger.warn("Not initialized, returning null as metadata!");
			return null;
		}
		return samlProcessor.generateMetadata(getConsumerUrl());
	}

	/**
	 * Returns the URL to which the SSO request is sent.
	 */
	public String getIdpUrl() {
		return idpUrl;
	}

    public void setIdpUrl(String idpUrl) {
        this.idpUrl = idpUrl;
        // Only the URL is stored here; the IdP certificate is applied to the processor separately
        // through setIdpCertificate.
        this.pluginSettings.put("com.priritor.atlasplugins.samlsso:idpUrl", idpUrl);
    }

	/**
	 * Returns the ConsumerService endpoint URL for the SP.
	 */
	public String getConsumerUrl() {
		// Yields the same string as getSSOUrl: the absolute base URL followed by the plugin
		// servlet path.
		return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
	}

	/**
	 * Returns the original login page URL.
	 */
	public String getLoginPageUrl() {
		// Comes from MutableSecurityConfig, so it is the host's login URL before this plugin's
		// redirection.
		return MutableSecurityConfig.getOriginalLoginURL();
	}

	/**
	 * Returns the default redirect URL.
	 */
	public String getDefaultRedirectUrl() {
		return defaultRedirectUrl;
	}

    public void setDefaultRedirectUrl(String defaultRedirectUrl) {
        this.defaultRedirectUrl = defaultRedirectUrl;
        this.pluginSettings.put("com.priritor.atlasplugins.samlsso:defaultRedirectUrl", defaultRedirectUrl);
    }

    public boolean isOmitRequestedAuthnContext() {
        return omitRequestedAuthnContext;
    }

	public void setOmitRequestedAuthnContext(boolean omitRequestedAuthnContext) {
        this.omitRequestedAuthnContext = omitRequestedAuthnContext;

        if(omitRequestedAuthnContext) {
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:omitRequestedAuthnContext", "YES");
        } else {
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:omitRequestedAuthnContext");
        }
    }

    public String getRelayStateParameterName() {
        return relayStateParameterName;
    }

    public void setRelayStateParameterName(String relayStateParameterName) {
        this.relayStateParameterName = relayStateParameterName;
        this.pluginSettings.put("com.priritor.atlasplugins.samlsso:relayStateParameterName", relayStateParameterName);
    }

    public String getUseridTransformationRegex() {
        return useridTransformationRegex;
    }

    public void setUseridTransformationRegex(String useridTransformationRegex) {
        this.useridTransformationRegex = useridTransformationRegex;
        this.pluginSettings.put("com.priritor.atlasplugins.samlsso:useridTransformationRegex", useridTransformationRegex);
    }

    public String getUseridTransformationReplacement() {
        return useridTransformationReplacement;
    }

    public void setUseridTransformationReplacement(String useridTransformationReplacment) {
        this.useridTransformationReplacement = useridTransformationReplacment;
        this.pluginSettings.put("com.priritor.atlasplugins.samlsso:useridTransformationReplacement", useridTransformationReplacment);
    }

    /**
	 * The IdP certificate is need to decode and verify the SAML assertion.
	 * @param idpCertificate the base64 encoded X509 certificate of the IdP.
     */
	public boolean setIdpCertificate(String idpCertificate) {
	    // idpCertificate must be non-null; surrounding whitespace is removed before it is applied
	    // and stored.
	    String trimmedCertificate = idpCertificate.trim();
		try {
			if(samlProcessor == null) {
				logger.error("SAML Processor is null while trying to set the IDP certificate. This should not happen!");
				return false;
			}
			// The processor is updated first and the settings written only if that succeeds, so a
			// certificate the processor rejects is never persisted and the method returns false.
			samlProcessor.setIdpCertificate(trimmedCertificate);
            pluginSettings.put("com.priritor.atlasplugins.samlsso:base64encodedIdPCertificate", trimmedCertificate);
			return true;
		} catch (SAMLProcessorException e) {
            logger.error("Setting the IdP-certificate failed", e);
		}

		return false;
	}

    public String getIdpCertificate() {
        // Returns the stored base64 text, not the certificate object held by the processor.
        return (String) this.pluginSettings.get("com.priritor.atlasplugins.samlsso:base64encodedIdPCertificate");
    }

    public boolean isInitialized() {
        // All three must hold: a processor, a hook, and a non-empty IdP URL; a certificate is not
        // required.
        return (samlProcessor != null && authenticatorHook != null && (idpUrl != null && !idpUrl.isEmpty()));
    }

    public String getAbsoluteBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /**
     * Return the relative base URL, e.g. for http://localhost:2990/jira it will return /jira
     * @return the path of the base URL, or the full base URL if it cannot be parsed
     */
    public String getRelativeBaseUrl() {
        String absoluteUrl = getAbsoluteBaseUrl();
        String relativeUrl = null;
        try {
            URL url = new URL(absoluteUrl);
            relativeUrl = url.getPath();
        } catch (MalformedURLException e) {
            relativeUrl = absoluteUrl;
            logger.warn("MalformedURLExeception while parsing relarive URL from " + absoluteUrl + ". Returning full URL.");
        }
        logger.debug("Relative base URL is " + relativeUrl);
        return relativeUrl;
    }

    public String getSSOUrl() {
        return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
    }

    public AuthenticatorHook getAuthenticatorHook() {
        return this.authenticatorHook;
    }

    /**
     * Return the group list string. Values are separated by ','.
     * @return the group list
     */
    public String getGroupsToAddUserTo() {
        // Returns the raw stored string, which is null when never set; the "jira-users" default
        // from init is not reported here.
        return (String) this.pluginSettings.get("com.priritor.atlasplugins.samlsso:groupsToAddUserTo");
    }

    public void setGroupsToAddUserTo(String groupString) {
        // The string is stored first; for JIRA the hook is then rebuilt with the current
        // enableUserForLogin, while a Confluence hook is left unchanged.
        this.pluginSettings.put("com.priritor.atlasplugins.samlsso:groupsToAddUserTo", groupString);

        if(this.application==HostApplication.JIRA) {
            // A null string yields an empty group list here, whereas init would fall back to
            // DEFAULTJIRAGROUPS.
            if (groupString == null) {
                this.authenticatorHook = new JiraAuthenticatorHook(this.transactionTemplate, new ArrayList<>(), this.enableUserForLogin, this.eventPublisher, this.crowdService, this.crowdDirectoryService);
            } else {
                this.authenticatorHook = new JiraAuthenticatorHook(this.transactionTemplate, Arrays.asList(groupString.split(",")), this.enableUserForLogin, this.eventPublisher, this.crowdService, this.crowdDirectoryService );
            }
        }
    }

    public String getErrorPageTemplate() {
        return errorPageTemplate;
    }

    public void setErrorPageTemplate(String errorPageTemplate) {
        // Null or empty resets to the default and removes the stored key, so init will also load
        // the default next time.
        if(errorPageTemplate == null || errorPageTemplate.isEmpty()) {
            logger.debug("errorPageTemplate is empty or null, restoring default.");
            this.errorPageTemplate = DEFAULTERRORPAGETEMPLATE;
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:errorPageTemplate");
        } else {
            this.errorPageTemplate = errorPageTemplate;
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:errorPageTemplate", errorPageTemplate);
        }
    }

    public String getLoggedOutPageTemplate() {
        return loggedOutPageTemplate;
    }

    public void setLoggedOutPageTemplate(String loggedOutPageTemplate) {
        // Same reset rule as the error page: null or empty restores the built-in template and
        // clears the key.
        if(loggedOutPageTemplate==null || loggedOutPageTemplate.isEmpty()) {
            logger.debug("loggedOutPageTemplate is empty or null, restoring default.");
            this.loggedOutPageTemplate = DEFAULTLOGGEDOUTPAGETEMPLATE;
            this.pluginSettings.remove("com.priritor.atlasplugins.samlsso:loggedOutPageTemplate");
        } else {
            this.loggedOutPageTemplate = loggedOutPageTemplate;
            this.pluginSettings.put("com.priritor.atlasplugins.samlsso:loggedOutPageTemplate", loggedOutPageTemplate);
        }
    }

    public String getLicenseString() {
        return licenseString;
    }

    public void setLicenseString(String licenseString) {
        this.licenseString = licenseString;
    }

    public boolean isOwnLicense() {
        return ownLicense;
    }

    public String getServerId() {
        return serverId;
    }

    public String transformUserid(String userid) {
        // Null settings are treated as empty strings, and an empty regex means the userid is
        // returned unchanged.
        String regex = (this.useridTransformationRegex == null ? "" : this.useridTransformationRegex);
        String replacement = (this.useridTransformationReplacement == null ? "" : this.useridTransformationReplacement);

        if(regex.isEmpty()) {
            logger.debug("Transformation regex is empty, retuning {}", userid);
            return userid;
        }

        // Uses String.replaceAll, so the replacement may reference groups such as $1; example:
        // regex "_admin$" with replacement "" turns "jdoe_admin" into "jdoe".
        String transformed = userid.replaceAll(regex, replacement);

        logger.debug("Transformed userid {} to {} using regex {}\u00a0and replacement {}", new String[]{userid, transformed, regex, replacement});

        return transformed;
    }

    private LicenseCheckResult checkAtlassianLicense() {
	    // Four outcomes: no license installed, a license carrying an error (its enum name is
	    // reported), an evaluation license (licensed and marked evaluation), or a full license.
	    if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = (PluginLicense) pluginLicenseManager.getLicense().get();
            if(license.getError().isDefined()) {
                return new LicenseCheckResult(false, "Atlassian license error: " + ((LicenseError) license.getError().get()).name());
            } else {
                if(license.isEvaluation()) {
                    return new LicenseCheckResult(true, "Atlassian evaluation license found", true);
                }
                return new LicenseCheckResult(true, "Valid Atlassian license found");
            }
        } else {
            return new LicenseCheckResult(false, "License error: no Atlassian license installed");
        }
    }

    private LicenseCheckResult checkOwnLicense() {
        // Null or empty stored string fails before any parsing.
        if (this.licenseString == null || this.licenseString.isEmpty()) {
            return new LicenseCheckResult(false, "License error: no Resolution license installed");
        }

        // Checks run in order (signature, the samlsso feature, expiry, host match against
        // serverId), and the first failing one is returned as the result.
        License license = LicenseFactory.loadLicenseFromString(this.licenseString);
        if(!license.isSignatureValid()) {
            return new LicenseCheckResult(false, "License error: License signature is invalid");
        }
        if(!license.isFeatureLicensed("samlsso")) {
            return new LicenseCheckResult(false, "License error: License does not contain the samlsso feature");
        }
        if(!license.isBeforeValidUntil()) {
            return new LicenseCheckResult(false, "License error: License is expired.");
        }
        if(!license.isValidForHost(this.serverId)) {
            return new LicenseCheckResult(false, "License error: Host id " + this.serverId + " does not match license");
        }

        return new LicenseCheckResult(true, "Resolution license for Server ID " + this.serverId + " is valid");
    }

    public LicenseCheckResult checkLicense() {
        // With both flags off every call reports licensed, so no license is needed.
        if(!ownLicense && !atlassianLicense) {
            return new LicenseCheckResult(true, "License is not enforced"); // short circuit to disable licensing
        }

        if(atlassianLicense) {
            LicenseCheckResult atlassianResult = checkAtlassianLicense();
            if(atlassianResult.isLicensed()) {
                // Worked case: both checks enabled, an Atlassian evaluation license, and a valid
                // own license returns the own result; if the own license fails, the evaluation
                // result is still returned as licensed.
                if(atlassianResult.isEvaluation() && ownLicense) {
                    LicenseCheckResult ownResult = checkOwnLicense();
                    if(ownResult.isLicensed()) {
                        return ownResult;
                    }
                    return atlassianResult;
                }
                return atlassianResult;
            } else if(ownLicense) {
                LicenseCheckResult ownResult = checkOwnLicense();
                return ownResult;
            }
            return atlassianResult;
        } else {
            return checkOwnLicense();
        }
    }

}
