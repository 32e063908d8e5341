/*
 * REST endpoint on the resource root that lets a system administrator read and replace the SAML
 * SSO settings kept by SamlSsoComponent. Both GET and PUT first resolve the remote user and answer
 * 401 when there is no user or the user is not a system admin. GET copies every setting, plus the
 * current license check result, into a Config bean inside a transaction and returns it as JSON
 * marked no-cache. PUT rejects a non-blank certificate that does not decode to at least one X.509
 * certificate with 406. Otherwise it writes every Config field back to the component inside a
 * transaction and returns 204. Config is the JSON body in both directions.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.opensaml.xml.security.x509.X509Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for reading and updating the SAML SSO configuration; restricted to system administrators.
 */
@Path ("/")
public class ConfigResource
{
    // Used only to record certificate decode failures in PUT.
    private static Logger logger = LoggerFactory.getLogger(ConfigResource.class);

    private final UserManager userManager;
    private final TransactionTemplate transactionTemplate;
    private final SamlSsoComponent samlSsoComponent;

    public ConfigResource(UserManager userManager, PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, SamlSsoComponent samlSsoComponent)
    {
        this.samlSsoComponent = samlSsoComponent;
        this.userManager =  userManager;
        this.transactionTemplate = transactionTemplate;
    }

    // Returns the current settings; the same admin check as PUT guards it.
    @GET
    @Produces (MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request)
    {
        UserProfile userProfile = userManager.getRemoteUser(request);
        // A null profile means an anonymous request; checking it first keeps getUserKey from being
        // called on null.
        if (userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey()))
        {
            // No-cache forces the admin page to refetch settings instead of showing stale values
            // after a PUT.
            CacheControl cacheControl = new CacheControl();
            cacheControl.setNoCache(true);
            // The license check runs once, outside the transaction; the anonymous callback below
            // reads its result from this local variable.
            LicenseCheckResult result = samlSsoComponent.checkLicense();

            // The Config returned by the callback becomes the response entity; each value is read
            // from the component inside the transaction.
            return Response.ok(transactionTemplate.execute(new TransactionCallback<Config>()
            {
                public Config doInTransaction()
                {
                    Config config = new Config();
                    // Going through the setter also fills the human-readable decoded certificate
                    // text shown to the admin.
                    config.setIdpcertificate(samlSsoComponent.getIdpCertificate());
                    config.setDefaultredirecturl(samlSsoComponent.getDefaultRedirectUrl());
                    config.setIdpurl(samlSsoComponent.getIdpUrl());
                    config.setSetloginurl(samlSsoComponent.isRedirectLogin());
                    config.setRelaystateparametername(samlSsoComponent.getRelayStateParameterName());
                    config.setOmitrequestedauthncontext(samlSsoComponent.isOmitRequestedAuthnContext());
                    config.setJiraGroups(samlSsoComponent.getGroupsToAddUserTo());
                    config.setLicenseString(samlSsoComponent.getLicenseString());
                    config.setLicensed(result.isLicensed());
                    config.setLicenseMessage(result.getMessage());
                    config.setEnableUserForLogin(samlSsoComponent.isEnableUserForLogin());
                    config.setUseridTransformationRegex(samlSsoComponent.getUseridTransformationRegex());
                    config.setUseridTransformationReplacement(samlSsoComponent.getUseridTransformationReplacement());
                    config.setRedirectWithPOST(samlSsoComponent.isRedirectWithPOST());
                    config.setErrorPageTemplate(samlSsoComponent.getErrorPageTemplate());
                    config.setOverridelogouturl(samlSsoComponent.isOverrideLogOutURL());
                    config.setLoggedoutPageTemplate(samlSsoComponent.getLoggedOutPageTemplate());
                    config.setLogoutUrl(samlSsoComponent.getLogoutUrl());
                    return config;
                }
            })).cacheControl(cacheControl).build();
        }
        else
        {
            // Non-admins and anonymous callers get 401 with no body, so nothing about the
            // configuration leaks.
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    // Replaces the whole configuration: any field missing from the JSON is written to the
    // component as its Config default (null, false, or true for setloginurl).
    @PUT
    @Consumes (MediaType.APPLICATION_JSON)
    public Response put(final Config config, @Context HttpServletRequest request)
    {
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey()))
        {
            // try to decode the certificate first
            String idpcertificate = config.getIdpcertificate();
            // Trimming lets a certificate that is only whitespace count as blank; blank or null
            // skips validation and is stored as sent.
            if (idpcertificate != null) {
                idpcertificate = idpcertificate.trim();
            }
            if( (idpcertificate != null) && (idpcertificate.length() > 0) ){

                try{
                    // The trimmed text is used only for this check; the component later receives
                    // the value exactly as it arrived in the config.
                    Collection<X509Certificate> certs = X509Util.decodeCertificate(idpcertificate.getBytes());
                    // A decode that succeeds but yields no certificate is treated the same as a
                    // parse failure.
                    if( certs.iterator().hasNext() == false ) {
                        return Response.status(Status.NOT_ACCEPTABLE).build();
                    }
                } catch(CertificateException e) {
                    // A malformed certificate stops the request with 406 before any setting is
                    // changed, so a bad PUT leaves the stored configuration untouched.
                    logger.error("CERT", e);
                    return Response.status(Status.NOT_ACCEPTABLE).build();
                }
            }

            // All settings are written in one transaction; the callback returns null because its
            // result is not used.
            transactionTemplate.execute(new TransactionCallback<Config>()
            {
                public Config doInTransaction()
                {
                    samlSsoComponent.setIdpUrl(config.getIdpurl());
                    samlSsoComponent.setEnableUserForLogin(config.isEnableUserForLogin());
                    samlSsoComponent.setDefaultRedirectUrl(config.getDefaultredirecturl());
                    samlSsoComponent.setIdpCertificate(config.getIdpcertificate());
                    samlSsoComponent.setRedirectLogin(config.isSetloginurl());
                    samlSsoComponent.setRelayStateParameterName(config.getRelaystateparametername());
                    samlSsoComponent.setOmitRequestedAuthnContext(config.isOmitrequestedauthncontext());
                    // The group list is passed through as one string; this resource does not split
                    // or check it.
                    samlSsoComponent.setGroupsToAddUserTo(config.getJiraGroups());
                    // The license string is stored without being checked here; its validity only
                    // shows up in the next GET through checkLicense.
                    samlSsoComponent.setLicenseString(config.getLicenseString());
                    samlSsoComponent.setUseridTransformationRegex(config.getUseridTransformationRegex());
                    samlSsoComponent.setUseridTransformationReplacement(config.getUseridTransformationReplacement());
                    samlSsoComponent.setRedirectWithPOST(config.isRedirectWithPOST());
                    samlSsoComponent.setErrorPageTemplate(config.getErrorPageTemplate());
                    samlSsoComponent.setLoggedOutPageTemplate(config.getLoggedoutPageTemplate());
                    samlSsoComponent.setOverrideLogOutURL(config.isOverridelogouturl());
                    samlSsoComponent.setLogoutUrl(config.getLogoutUrl());
                    return null;
                }
            });
            // 204 tells the client the update succeeded without echoing the stored values.
            return Response.noContent().build();
        }
        else
        {
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    // JSON bean exchanged by GET and PUT. Field access means the serializer reads and writes the
    // fields directly, so setters such as setIdpcertificate run only when this resource calls
    // them.
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Config
    {
        @XmlElement
        private String idpurl;
        @XmlElement
        private String defaultredirecturl;
        @XmlElement
        private String idpcertificate;
        /**
         * Defaults to true, so a PUT that omits the flag turns login redirection on rather than
         * off.
         */
        @XmlElement
        private boolean setloginurl = true;
        @XmlElement
        private boolean overridelogouturl = false;
        @XmlElement
        private String logoutUrl = null;
        @XmlElement
        private boolean omitrequestedauthncontext = false;
        @XmlElement
        private boolean enableUserForLogin = false;
        @XmlElement
        private boolean redirectWithPOST = false;
        @XmlElement
        private String relaystateparametername;
        @XmlElement
        private String jiraGroups = null;
        @XmlElement
        private String licenseString = null;
        @XmlElement
        private String useridTransformationRegex = null;
        @XmlElement
        private String useridTransformationReplacement = null;
        @XmlElement
        private String errorPageTemplate = null;
        @XmlElement
        private String loggedoutPageTemplate = null;

        /**
         * Read-only values filled on the GET path and exposed through annotated getters; a client
         * cannot set them in a PUT.
         */
        private String decodedidpcertificate;
        private String licenseMessage;
        private boolean licensed;

        public Config()
        {
        }

        public String getIdpurl()
        {
            return idpurl;
        }

        public void setIdpurl(String idpurl)
        {
            this.idpurl =  idpurl;
        }

        public String getDefaultredirecturl()
        {
            return defaultredirecturl;
        }

        public void setDefaultredirecturl(String defaultredirecturl)
        {
            this.defaultredirecturl =  defaultredirecturl;
        }

        public String getIdpcertificate()
        {
            return idpcertificate;
        }

        public String getLicenseString() { return licenseString; }

        public void setLicenseString(String licenseString) { this.licenseString = licenseString;}

        /**
         * Besides storing the raw text, this computes a display string for the admin UI.
         */
        public void setIdpcertificate(String idpcertificate)
        {
            this.idpcertificate = idpcertificate;

            // Null or empty gives a fixed placeholder instead of a decode attempt.
            if(idpcertificate == null || idpcertificate.length() == 0){
                decodedidpcertificate = "No Certificate specified";
            } else {
                try {
                    // decode the incoming certificate for display
                    Collection<X509Certificate> certs = X509Util.decodeCertificate(idpcertificate.getBytes());
                    // Only the first certificate in the decoded collection is shown; any others
                    // are ignored.
                    decodedidpcertificate = certs.iterator().next().toString();
                } catch (Exception e) {
                    // Any failure, including an empty collection that makes next() throw, falls
                    // back to a fixed message instead of failing the whole GET.
                    decodedidpcertificate = "unreadeable certificate!";
                }
            }
        }

        public boolean isSetloginurl()
        {
            return setloginurl;
        }

        public void setSetloginurl(boolean setloginurl)
        {
            this.setloginurl = setloginurl;
        }

        public boolean isEnableUserForLogin() { return enableUserForLogin; }

        public void setEnableUserForLogin(boolean enableUserForLogin) { this.enableUserForLogin = enableUserForLogin;
        }

       public boolean isRedirectWithPOST() { return redirectWithPOST; }

        public void setRedirectWithPOST(boolean redirectWithPOST) {  this.redirectWithPOST = redirectWithPOST; }

        public boolean isOmitrequestedauthncontext()
        {
            return omitrequestedauthncontext;
        }

        public void setOmitrequestedauthncontext(boolean omitrequestedauthncontext)
        {
            this.omitrequestedauthncontext = omitrequestedauthncontext;
        }

        public String getRelaystateparametername()
        {
            return relaystateparametername;
        }

        public void setRelaystateparametername(String relaystateparametername)
        {
            this.relaystateparametername = relaystateparametername;
        }

        public String getJiraGroups()
        {
            return jiraGroups;
        }

        public void setJiraGroups(String jiraGroups)
        {
            this.jiraGroups = jiraGroups;
        }

        public String getUseridTransformationRegex() {
            return useridTransformationRegex;
        }

        public void setUseridTransformationRegex(String useridTransformationRegex) {
            this.useridTransformationRegex = useridTransformationRegex;
        }

        public String getUseridTransformationReplacement() {
            return useridTransformationReplacement;
        }

        public void setUseridTransformationReplacement(String useridTransformationReplacement) {
            this.useridTransformationReplacement = useridTransformationReplacement;
        }

        /**
         * Exposed so the admin page can show the parsed certificate next to the raw PEM text.
         */
        @XmlElement
        public String getDecodedidpcertificate() { return decodedidpcertificate; }

        @XmlElement
        public String getLicenseMessage() {
            return licenseMessage;
        }

        public void setLicenseMessage(String licenseMessage) {
            this.licenseMessage = licenseMessage;
        }

        /**
         * Set from the license check in GET; its value in a PUT body is never read.
         */
        @XmlElement
        public boolean isLicensed() { return licensed; }

        public void setLicensed(boolean licensed) {
            this.licensed = licensed;
        }

        public String getErrorPageTemplate() {
            return errorPageTemplate;
        }

        public void setErrorPageTemplate(String errorPageTemplate) {
            this.errorPageTemplate = errorPageTemplate;
        }

        public boolean isOverridelogouturl() {
            return overridelogouturl;
        }

        public void setOverridelogouturl(boolean overridelogouturl) {
            this.overridelogouturl = overridelogouturl;
        }


        public String getLoggedoutPageTemplate() {
            return loggedoutPageTemplate;
        }

        public void setLoggedoutPageTemplate(String loggedoutPageTemplate) {
            this.loggedoutPageTemplate = loggedoutPageTemplate;
        }

        public String getLogoutUrl() {
            return logoutUrl;
        }

        public void setLogoutUrl(String logoutUrl) {
            this.logoutUrl = logoutUrl;
        }
   }
}
