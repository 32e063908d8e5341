/*
 * Holds the SAML single sign-on configuration for a JIRA or Confluence host, loading it from
 * global plugin settings and writing it back through its setters. The constructor wires the host
 * services, reads the licensing switches from plugin properties, picks the host from the
 * application display name and then calls init. init builds the SAMLProcessor, restores every
 * option and creates the host-specific AuthenticatorHook. Boolean options are stored as a key
 * holding "YES" and cleared by removing the key. Login and logout redirection is pushed to
 * MutableSecurityConfig by the setters and by plugin enable and disable events, and checkLicense
 * combines the marketplace license check with the plugin's own license check.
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

public class SamlSsoComponent {
    /**
     * Comma-separated group list used for JIRA user provisioning whenever no groupsToAddUserTo
     * setting is stored; it uses the same format as the stored value.
     */
    public static final String      DEFAULTJIRAGROUPS = "jira-users";
    /**
     * Fallback error page used when no custom template is stored or an empty one is set; the
     * $userid, $message and $stacktrace blocks render only when the renderer supplies those
     * values, and $loginurl always links to the login page.
     */
    public static final String      DEFAULTERRORPAGETEMPLATE = "<html>\n" +
                                                                " <head>\n" +
                                                                "  <title>SAML Single Sign On failed</title>\n" +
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
     * Fallback page after logout, offering $loginurl for a password login and $ssourl to start
     * single sign-on again.
     */
    public static final String      DEFAULTLOGGEDOUTPAGETEMPLATE = "<html>\n" +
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
    /**
     * Fixed once in the constructor from the display name; it decides which AuthenticatorHook init
     * builds and what isJIRA, isConfluence and isShowGroupField report.
     */
    enum                            HostApplication {
        JIRA,
        CONFLUENCE
    };

    private static final Logger     logger              = LoggerFactory.getLogger(SamlSsoComponent.class);

    private PluginSettingsFactory   pluginSettingsFactory;
    /**
     * Settings instance created in the constructor and used by every setter and by the getters
     * that read straight from storage; init reads through its own fresh instance instead.
     */
    private PluginSettings          pluginSettings;
    private ApplicationProperties   applicationProperties;
    /**
     * Stays null only if constructing the SAMLProcessor in init threw; if only loading the
     * certificate failed, the processor exists without a certificate.
     */
    private SAMLProcessor           samlProcessor;
    private String                  idpUrl;
    private String                  defaultRedirectUrl;
    private String                  logoutUrl;
    /**
     * These flags mirror stored keys: a key with any value means true, and the setters write "YES"
     * or remove the key.
     */
    private boolean                 redirectLogin;
    private boolean                 omitRequestedAuthnContext;
    private boolean                 enableUserForLogin;
    private boolean                 redirectWithPOST;
    private String                  relayStateParameterName;
    private String                  useridTransformationRegex;
    private String                  useridTransformationReplacement;
    private String                  errorPageTemplate;
    private String                  loggedOutPageTemplate;
    private boolean                 overrideLogOutURL;
    private CrowdService            crowdService;
    private CrowdDirectoryService   crowdDirectoryService;
    /**
     * Server id from the LicenseHandler, compared against the host recorded in the plugin's own
     * license.
     */
    private final String             serverId;

    private String                  licenseString = null;
    private PluginLicenseManager    pluginLicenseManager;
    /**
     * Both switches are set once in the constructor from plugin properties and together choose the
     * path taken in checkLicense.
     */
    private boolean                 atlassianLicense = false;
    private boolean                 ownLicense = false;

    /**
     * Null until init finishes; rebuilt by init and, for JIRA, by setGroupsToAddUserTo.
     */
    private AuthenticatorHook       authenticatorHook;

    private TransactionTemplate     transactionTemplate;
    private EventPublisher          eventPublisher;
    private HostApplication         application;
    /**
     * Paired flags that make the two event handlers alternate: each handler sets its own flag and
     * clears the other, so repeated events of one kind are ignored until the opposite kind
     * arrives.
     */
    private boolean                 pluginDisabledFired = false;
    private boolean                 pluginEnabledFired = false;

    public SamlSsoComponent ( PluginSettingsFactory pluginSettingsFactory,
                              ApplicationProperties applicationProperties,
                              TransactionTemplate transactionTemplate,
                              EventPublisher eventPublisher,
                              CrowdService crowdService,
                              CrowdDirectoryService crowdDirectorySerivce,
                              PluginLicenseManager pluginLicenseManager,
                              LicenseHandler licenseHandler) {
        this.pluginSettingsFactory  = pluginSettingsFactory;
        pluginSettings              = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties  = applicationProperties;
        this.transactionTemplate    = transactionTemplate;
        this.eventPublisher         = eventPublisher;
        // Registration happens before init, so an event delivered now would see redirectLogin and
        // overrideLogOutURL still false.
        this.eventPublisher.register(this);
        crowdDirectoryService       = crowdDirectorySerivce;
        this.crowdService           = crowdService;

        // The server id is read once and kept final; the license checks and getServerId use this
        // stored copy.
        serverId                    = licenseHandler.getServerId();
        logger.debug("Server ID is ==> " + licenseHandler.getServerId());

        this.pluginLicenseManager   = pluginLicenseManager;

        String licenseProp = PluginProperties.get("licensingEnabled");
        String ownLicenseProp = PluginProperties.get("ownLicensing");

        // Only the text "true", in any case, enables a switch; a missing property or any other
        // value disables it.
        if ( licenseProp != null && licenseProp.equalsIgnoreCase("true") ){
            atlassianLicense = true;
            logger.info("Atlassian licensing is enabled.");
        }else{
            atlassianLicense = false;
            logger.info("Atlassian licensing is disabled.");
        }

        if ( ownLicenseProp != null && ownLicenseProp.equalsIgnoreCase("true") ){
            ownLicense = true;
            logger.info("Brightlane licensing is enabled.");
        }else{
            ownLicense = false;
            logger.info("Brightlane licensing is disabled.");
        }

        String applicationName = applicationProperties.getDisplayName();
        logger.debug("Host application is " + applicationName);
        // The display name is matched without regard to case; any other host aborts construction,
        // so an instance never exists without application set, which the switch in init relies on.
        if ( applicationName.equalsIgnoreCase("JIRA")) {
            application = HostApplication.JIRA;
        } else if ( applicationName.equalsIgnoreCase("Confluence")) {
            application = HostApplication.CONFLUENCE;
        } else {
            logger.error("Host application " + applicationName + " is not known");
            throw new RuntimeException("Host application " + applicationName + " is not known");
        }

        // init has to run last because it needs application and all the services assigned above.
        init();
    }

    @EventListener
    public void onPluginDisabledEvent(PluginDisabledEvent evt) {
        // The key is compared with the plugin key from PluginProperties, so disable events of
        // other plugins are ignored here; only this plugin's disable removes the redirection.
        if ( !pluginDisabledFired && evt.getPlugin().getKey().equals(PluginProperties.get("pluginkey")) ){
            pluginDisabledFired = true;
            pluginEnabledFired = false;
            logger.info("================================================================");
            logger.info("Plugin is being disabled, removing login/logout URL redirection. redirectLogin is {}, overrideLogout is {}",redirectLogin,overrideLogOutURL);
            MutableSecurityConfig.removeMutableSecurityConfig();
        }
    }

    @EventListener
    public void onPluginEnabledEvent(PluginEnabledEvent evt) {
        // No plugin key is compared here, so the first enable event of any plugin while the flag
        // is clear reapplies redirection using the current redirectLogin and overrideLogOutURL
        // values.
        if ( !pluginEnabledFired ) {
            pluginEnabledFired = true;
            pluginDisabledFired = false;
            logger.info("================================================================");
            logger.info("Plugin is being enabled, adding login/logout URL redirection. redirectLogin is {}, overrideLogout is {}", redirectLogin, overrideLogOutURL);
            MutableSecurityConfig.redirectLoginToPlugin(redirectLogin);
            MutableSecurityConfig.redirectLogoutToPlugin(overrideLogOutURL);
        }
    }


    /**
     * Reloads every option from storage and rebuilds the processor and the hook, so it can be
     * called again to refresh state. Missing values get defaults; a missing IdP URL only logs a
     * warning and leaves isInitialized false.
     */
    public void init(){
        logger.debug("Initializing SamlSsoComponent...");

        final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // The license string is loaded only here; setLicenseString changes the field without
        // writing it to storage.
        licenseString = (String)pluginSettings.get("com.priritor.atlasplugins.samlsso:LicenseString");

        defaultRedirectUrl = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:defaultRedirectUrl");
        if ( defaultRedirectUrl == null ) {
            defaultRedirectUrl = "/";
            logger.warn("Default redirect URL is not set in configuration, assuming " + defaultRedirectUrl);
        }


        String base64encodedCertificate = (String)pluginSettings.get("com.priritor.atlasplugins.samlsso:base64encodedIdPCertificate");
        // The processor is created even without an IdP URL, but the stored certificate is applied
        // only when a URL is present, so a certificate stored without a URL stays unloaded.
        try {
            samlProcessor = new SAMLProcessor();
            idpUrl = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:idpUrl");
            if ( idpUrl == null ) {
                logger.warn("IdP URL is not set in configuration.");
            } else {
                samlProcessor.setIdpCertificate(base64encodedCertificate);
            }
        } catch ( SAMLProcessorException e) {
            logger.error("Initializing SAMLProcessor failed!",e);
        }

        // Passing the loaded value through the setter also pushes it into MutableSecurityConfig
        // and rewrites the key as "YES" or removes it.
        redirectLogin = (pluginSettings.get("com.priritor.atlasplugins.samlsso:setLoginUrl") != null);
        setRedirectLogin(redirectLogin);

        overrideLogOutURL = (pluginSettings.get("com.priritor.atlasplugins.samlsso:overrideLogOutURL") != null);
        setOverrideLogOutURL(overrideLogOutURL);

        // setLogoutUrl turns a missing or empty value into null and removes the key.
        setLogoutUrl((String) pluginSettings.get("com.priritor.atlasplugins.samlsso:logoutUrl"));
        enableUserForLogin = (pluginSettings.get("com.priritor.atlasplugins.samlsso:enableUserForLogin") != null);
        omitRequestedAuthnContext = (pluginSettings.get("com.priritor.atlasplugins.samlsso:omitRequestedAuthnContext") != null);
        redirectWithPOST = (pluginSettings.get("com.priritor.atlasplugins.samlsso:redirectWithPOST") != null);

        relayStateParameterName = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:relayStateParameterName");
        // When no name is stored, the setter stores "RelayState" so later reads find it; when a
        // name is stored, the field already holds it.
        if ( relayStateParameterName == null ) {
            setRelayStateParameterName("RelayState");
        }

        String groupsToAddUserToString = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:groupsToAddUserTo");
        if ( groupsToAddUserToString == null ) {
            groupsToAddUserToString = DEFAULTJIRAGROUPS;
        }
        // For "jira-users,,devs" split yields three parts; the empty middle one is skipped with a
        // warning, leaving [jira-users, devs]. Kept entries are not trimmed, so "a, b" keeps " b"
        // with its leading space.
        String[] groupArray = groupsToAddUserToString.split(",");
        List<String> groupList = new ArrayList<String>(groupArray.length);
        for ( int i = 0; i < groupArray.length; i++ ) {
            if ( !groupArray[i].trim().isEmpty() ) {
                groupList.add(groupArray[i]);
            } else {
                logger.warn("Skipping empty String from com.priritor.atlasplugins.samlsso:groupsToAddUserTo");
            }
        }
        useridTransformationRegex = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:useridTransformationRegex");
        useridTransformationReplacement = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:useridTransformationReplacement");

        // A stored template always wins; the default is used only when the key is absent, because
        // setErrorPageTemplate removes the key for empty input.
        String loadedErrorPageTemplate = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:errorPageTemplate");
        if ( loadedErrorPageTemplate == null ) {
            this.errorPageTemplate = DEFAULTERRORPAGETEMPLATE;
        } else {
            this.errorPageTemplate = loadedErrorPageTemplate;
        }

        String loadedLoggedOutPageTemplate = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:loggedOutPageTemplate");
        if ( loadedLoggedOutPageTemplate == null ) {
            this.loggedOutPageTemplate = DEFAULTLOGGEDOUTPAGETEMPLATE;
        } else {
            this.loggedOutPageTemplate = loadedLoggedOutPageTemplate;
        }

        // Only the JIRA hook receives the group list, the enableUserForLogin flag and the Crowd
        // services; the Confluence hook gets just the transaction template. The default branch is
        // not reached since the constructor rejects other hosts.
        switch ( application ) {
            case JIRA:
                authenticatorHook = new JiraAuthenticatorHook(transactionTemplate, groupList, enableUserForLogin, eventPublisher, crowdService, crowdDirectoryService);
                break;
            case CONFLUENCE:
                authenticatorHook = new ConfluenceAuthenticatorHook(transactionTemplate);
                break;
            default:
                throw new AuthenticatorHookException("Invalid Host application: " + application);
        }

        // The warning about a missing processor is logged only when debug logging is on, since it
        // sits inside this block.
        if ( logger.isDebugEnabled() ){
            logger.debug("============================================================");
            logger.debug("idpUrl: " + idpUrl);
            logger.debug("defaultRedirectUrl: " + defaultRedirectUrl);
            logger.debug("RelayStateParameter: " + ((relayStateParameterName == null)? "none set" : relayStateParameterName));
            logger.debug("omitRequestedAuthnContext: " + omitRequestedAuthnContext);
            logger.debug("redirectWithPOST: " + redirectWithPOST);
            logger.debug("override Login: {}", isRedirectLogin());
            logger.debug("override Logout: {}", isOverrideLogOutURL());
            if ( samlProcessor == null ) {
                logger.warn("SAMLSSOPlugin is not initialized, please check the configuration.");
            } else  if ( samlProcessor.getIdpCertificate() == null ) {
                logger.debug("No IdP-Certificate set, signature validation is disabled.");
            } else {
                logger.debug("IdP-Certificate: " + samlProcessor.getIdpCertificate().toString());
            }
            logger.debug("============================================================");
        }

    }

    public SAMLProcessor getSamlProcessor(){
        return samlProcessor;
    }

    /**
     * The group field is shown only for JIRA because only JiraAuthenticatorHook is given groups.
     */
    public boolean isShowGroupField() {
        if ( application == HostApplication.JIRA ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isJIRA() {
        if ( application == HostApplication.JIRA ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isConfluence() {
        if ( application == HostApplication.CONFLUENCE ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRedirectLogin() {
        return redirectLogin;
    }

    public boolean isEnableUserForLogin() {
        return enableUserForLogin;
    }

    public boolean isRedirectWithPOST() {
        return  redirectWithPOST;
    }

    /**
     * The flag is stored immediately, but a JiraAuthenticatorHook built earlier still holds the
     * value it was created with; a new hook is made only by init or setGroupsToAddUserTo.
     */
    public void setEnableUserForLogin(boolean enable ) {
        enableUserForLogin = enable;
        if ( enableUserForLogin ) {
            pluginSettings.put("com.priritor.atlasplugins.samlsso:enableUserForLogin", "YES");
        } else {
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:enableUserForLogin");
        }
    }

    public void setRedirectWithPOST(boolean redirectWithPOST){
        this.redirectWithPOST = redirectWithPOST;
        if ( redirectWithPOST ) {
            pluginSettings.put("com.priritor.atlasplugins.samlsso:redirectWithPOST", "YES");
        } else {
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:redirectWithPOST");
        }
    }

    /**
     * The redirection in MutableSecurityConfig changes at once, before the setting is persisted,
     * so the effect does not wait for a restart.
     */
    public void setRedirectLogin ( boolean redirectLogin ){
        this.redirectLogin = redirectLogin;
        MutableSecurityConfig.redirectLoginToPlugin(redirectLogin);
        if ( redirectLogin ) {
            pluginSettings.put("com.priritor.atlasplugins.samlsso:setLoginUrl", "YES");
        } else {
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:setLoginUrl");
        }
    }

    public boolean isOverrideLogOutURL() {
        return overrideLogOutURL;
    }

    /**
     * Same pattern as setRedirectLogin: the logout redirection is applied first, then the key is
     * written as "YES" or removed.
     */
    public void setOverrideLogOutURL(boolean overrideLogOutURL) {
        this.overrideLogOutURL = overrideLogOutURL;
        MutableSecurityConfig.redirectLogoutToPlugin(overrideLogOutURL);
        if ( overrideLogOutURL ) {
            pluginSettings.put("com.priritor.atlasplugins.samlsso:overrideLogOutURL", "YES");
        } else {
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:overrideLogOutURL");
        }
    }

    public String getLogoutUrl(){
        return logoutUrl;
    }

    /**
     * An empty string is treated like null: the field becomes null and the stored key is removed,
     * so getLogoutUrl never returns "".
     */
    public void setLogoutUrl(String logoutUrl) {
        if ( logoutUrl == null || logoutUrl.isEmpty()) {
            logoutUrl = null;
            this.logoutUrl = null;
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:logoutUrl");
        } else {
            this.logoutUrl = logoutUrl;
            pluginSettings.put("com.priritor.atlasplugins.samlsso:logoutUrl", logoutUrl);
        }

    }

    /**
     * Metadata is built for the consumer URL; null is returned instead of throwing when the
     * processor could not be created.
     */
    public String generateSamlMetadata() throws SAMLProcessorException {
        if ( samlProcessor == null ) {
            logger.warn("Not initialized, returning null as metadata!");
            return null;
        }
        return samlProcessor.generateMetadata(getConsumerUrl());
    }

    public String getIdpUrl() {
        return idpUrl;
    }


    /**
     * Only the URL changes; the processor's certificate is left alone. isInitialized needs this
     * value to be non-empty.
     */
    public void setIdpUrl(String idpUrl) {
        this.idpUrl = idpUrl;
        pluginSettings.put("com.priritor.atlasplugins.samlsso:idpUrl",idpUrl);
    }

    public String getConsumerUrl() {
        return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
    }

    /**
     * Returns the login URL held by MutableSecurityConfig rather than one stored in plugin
     * settings.
     */
    public String getLoginPageUrl() {
        return MutableSecurityConfig.getOriginalLoginURL();
    }

    public String getDefaultRedirectUrl() {
        return defaultRedirectUrl;
    }

    /**
     * Stored as given; init falls back to "/" only when the key is absent.
     */
    public void setDefaultRedirectUrl(String defaultRedirectUrl) {
        this.defaultRedirectUrl = defaultRedirectUrl;
        pluginSettings.put("com.priritor.atlasplugins.samlsso:defaultRedirectUrl", defaultRedirectUrl);
    }

    public boolean isOmitRequestedAuthnContext() {
        return omitRequestedAuthnContext;
    }

    public void setOmitRequestedAuthnContext(boolean omitRequestedAuthnContext) {
        this.omitRequestedAuthnContext = omitRequestedAuthnContext;
        if ( omitRequestedAuthnContext) {
            pluginSettings.put("com.priritor.atlasplugins.samlsso:omitRequestedAuthnContext","YES");
        } else {
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:omitRequestedAuthnContext");
        }
    }

    public String getRelayStateParameterName() {
        return relayStateParameterName;
    }

    public void setRelayStateParameterName(String relayStateParameterName) {
        this.relayStateParameterName = relayStateParameterName;
        pluginSettings.put("com.priritor.atlasplugins.samlsso:relayStateParameterName",relayStateParameterName);
    }

    public String getUseridTransformationRegex(){
        return useridTransformationRegex;
    }

    public void setUseridTransformationRegex(String useridTransformationRegex){
        this.useridTransformationRegex = useridTransformationRegex;
        pluginSettings.put("com.priritor.atlasplugins.samlsso:useridTransformationRegex",useridTransformationRegex);
    }

    public String getUseridTransformationReplacement(){
        return useridTransformationReplacement;
    }

    public void setUseridTransformationReplacement(String useridTransformationReplacment){
        this.useridTransformationReplacement = useridTransformationReplacment;
        pluginSettings.put("com.priritor.atlasplugins.samlsso:useridTransformationReplacement",useridTransformationReplacment);
    }

    /**
     * The input is trimmed first, so it must not be null. The trimmed text is persisted only after
     * the processor accepts it, so a rejected certificate leaves the stored one in place and
     * returns false.
     */
    public boolean setIdpCertificate(String idpCertificate) {
        String trimmedCertificate = idpCertificate.trim();
        try {
            if ( samlProcessor == null ) {
                logger.error("SAML Processor is null while trying to set the IDP certificate. This should not happen!");
                return false;
            } else {
                samlProcessor.setIdpCertificate(trimmedCertificate);
                pluginSettings.put("com.priritor.atlasplugins.samlsso:base64encodedIdPCertificate", trimmedCertificate);
                return true;
            }
        } catch ( SAMLProcessorException e ){
            logger.error("Setting the IdP-certificate failed", e);
            return false;
        }
    }

    /**
     * Reads from storage, not from the processor, so it returns the stored text even if loading it
     * into the processor failed in init.
     */
    public String getIdpCertificate() {
        return (String)pluginSettings.get("com.priritor.atlasplugins.samlsso:base64encodedIdPCertificate");
    }

    /**
     * Requires the processor, the hook and a non-empty IdP URL; a certificate is not needed.
     */
    public boolean isInitialized(){
        if ( samlProcessor == null || authenticatorHook == null || idpUrl == null || idpUrl.isEmpty() ) {
         return false;
        } else {
            return true;
        }
    }

    public String getAbsoluteBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public String getRelativeBaseUrl() {

        String absoluteUrl = getAbsoluteBaseUrl();
        String relativeUrl;

        try {
            URL url = new URL(absoluteUrl);
            relativeUrl = url.getPath();
        } catch (MalformedURLException e) {
            logger.warn("MalformedURLExeception while parsing relarive URL from " + absoluteUrl + ". Returning full URL.");
            relativeUrl = absoluteUrl;
        }
        logger.debug ("Relative base URL is " + relativeUrl);
        return relativeUrl;
    }

    public String getSSOUrl() {
        return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
    }

    public AuthenticatorHook getAuthenticatorHook() {
        return authenticatorHook;
    }

    /**
     * Returns the stored raw string, which is null when nothing was set, even though init then
     * uses DEFAULTJIRAGROUPS.
     */
    public String getGroupsToAddUserTo() {
        return (String)pluginSettings.get("com.priritor.atlasplugins.samlsso:groupsToAddUserTo");
    }

    /**
     * For JIRA the hook is rebuilt at once with the new groups and the current enableUserForLogin.
     * Unlike init, the split parts are neither checked for emptiness nor defaulted; null gives an
     * empty group list.
     */
    public void setGroupsToAddUserTo(String groupString) {
        pluginSettings.put("com.priritor.atlasplugins.samlsso:groupsToAddUserTo", groupString);

        if ( application == HostApplication.JIRA ) {
            if ( groupString == null ){
                authenticatorHook = new JiraAuthenticatorHook(transactionTemplate, new ArrayList<String>(), this.enableUserForLogin, eventPublisher, crowdService, crowdDirectoryService);
            } else {
                authenticatorHook = new JiraAuthenticatorHook(transactionTemplate, Arrays.asList(groupString.split(",")), this.enableUserForLogin, eventPublisher, crowdService, crowdDirectoryService);
            }
        }

    }

    public String getErrorPageTemplate() {
        return errorPageTemplate;
    }

    /**
     * Null or empty restores the default and removes the key, so the next init also falls back to
     * the default.
     */
    public void setErrorPageTemplate(String errorPageTemplate) {
        if ( errorPageTemplate == null || errorPageTemplate.isEmpty() ) {
            logger.debug("errorPageTemplate is empty or null, restoring default.");
            this.errorPageTemplate = DEFAULTERRORPAGETEMPLATE;
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:errorPageTemplate");
        } else {
            this.errorPageTemplate = errorPageTemplate;
            pluginSettings.put("com.priritor.atlasplugins.samlsso:errorPageTemplate", errorPageTemplate);
        }
    }

    public String getLoggedOutPageTemplate() {
        return loggedOutPageTemplate;
    }

    /**
     * Same rule as setErrorPageTemplate, applied to the logged-out page.
     */
    public void setLoggedOutPageTemplate(String loggedOutPageTemplate) {
        if ( loggedOutPageTemplate == null || loggedOutPageTemplate.isEmpty() ) {
            logger.debug("loggedOutPageTemplate is empty or null, restoring default.");
            this.loggedOutPageTemplate = DEFAULTLOGGEDOUTPAGETEMPLATE;
            pluginSettings.remove("com.priritor.atlasplugins.samlsso:loggedOutPageTemplate");
        } else {
            this.loggedOutPageTemplate = loggedOutPageTemplate;
            pluginSettings.put("com.priritor.atlasplugins.samlsso:loggedOutPageTemplate", loggedOutPageTemplate);
        }
    }

    public String getLicenseString() {
        return licenseString;
    }

    /**
     * Only the in-memory value changes; checkOwnLicense uses it until init reloads the stored
     * string.
     */
    public void setLicenseString(String licenseString) {
        this.licenseString = licenseString;
    }

    public boolean isOwnLicense(){
        return ownLicense;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * A missing or empty regex leaves the userid unchanged. Otherwise String.replaceAll applies,
     * so the replacement may use group references; regex "_ext$" with replacement "" turns
     * "jdoe_ext" into "jdoe". An invalid regex throws from replaceAll.
     */
    public String transformUserid(String userid){
        String regex = useridTransformationRegex == null ? "" : useridTransformationRegex;
        String replacement = useridTransformationReplacement == null ? "" : useridTransformationReplacement;
        if ( regex.isEmpty() ){
            logger.debug("Transformation regex is empty, retuning {}", userid);
            return userid;
        } else {
            String transformed = userid.replaceAll(regex, replacement);
            logger.debug("Transformed userid {} to {} using regex {}\u00a0and replacement {}",new String[]{userid, transformed, regex, replacement});
            return transformed;
        }
    }

    /**
     * A license error takes precedence over evaluation status; an evaluation license counts as
     * licensed but is marked as evaluation so checkLicense can prefer the own license.
     */
    private LicenseCheckResult checkAtlassianLicense(){

        if( pluginLicenseManager.getLicense().isDefined() ){
            PluginLicense license = pluginLicenseManager.getLicense().get();
            if(license.getError().isDefined()) {
                return new LicenseCheckResult(false,"Atlassian license error: " + license.getError().get().name());
            } else if(license.isEvaluation()) {
                return new LicenseCheckResult(true,"Atlassian evaluation license found",true);
            } else {
                return new LicenseCheckResult(true,"Valid Atlassian license found");
            }
        } else {
            return new LicenseCheckResult(false,"License error: no Atlassian license installed");
        }
    }

    /**
     * Checks run in order signature, feature "samlsso", expiry, then host id; the first failure is
     * returned, and a null or empty string means no license is installed.
     */
    private LicenseCheckResult checkOwnLicense(){

        if ( licenseString != null && ! licenseString.isEmpty() ) {
            License license = LicenseFactory.loadLicenseFromString(licenseString);
            if ( ! license.isSignatureValid() ) {
                return new LicenseCheckResult(false,"License error: License signature is invalid");
            }
            if ( ! license.isFeatureLicensed("samlsso")) {
                return new LicenseCheckResult(false,"License error: License does not contain the samlsso feature");
            }
            if ( ! license.isBeforeValidUntil()) {
                return new LicenseCheckResult(false,"License error: License is expired.");
            }
            if ( ! license.isValidForHost(serverId)) {
                return new LicenseCheckResult(false,"License error: Host id " + serverId + " does not match license");
            }

            return new LicenseCheckResult(true,"Brightlane license for Server ID " + serverId + " is valid");

        } else {
            return new LicenseCheckResult(false,"License error: no Brightlane license installed");
        }
    }

    /**
     * Checks if there is a valid license
     * @return Result of the check.
     */
    public LicenseCheckResult checkLicense() {

        // With both switches on and an Atlassian evaluation license, a valid own license is
        // returned in place of the evaluation result; if the own license fails, the evaluation
        // result stands. If the Atlassian check fails, the own license result decides when own
        // licensing is on.
        if (!ownLicense && !atlassianLicense) {
            return new LicenseCheckResult(true,"License is not enforced");
        }

        if (atlassianLicense) {
            LicenseCheckResult atlassianResult = checkAtlassianLicense();
            if (atlassianResult.isLicensed()) {
                if ( atlassianResult.isEvaluation() && ownLicense ) {
                    LicenseCheckResult ownResult = checkOwnLicense();
                    if ( ownResult.isLicensed() ) {
                        return ownResult;
                    } else {
                        return atlassianResult;
                    }
                } else {
                    return atlassianResult;
                }
            } else {
                if ( ownLicense ) {
                    LicenseCheckResult ownResult = checkOwnLicense();
                    return ownResult;
                } else {
                    return atlassianResult;
                }
            }
        } else {
            return checkOwnLicense();
        }
    }
}
