/*
 * Holds the plugin's SSO settings as a mutable bean of public fields, which JAXB binds to XML by
 * field and Jackson reads from JSON. Field initializers give a fresh instance its defaults. The
 * copy constructor builds a detached copy in which the lists and the nested IdP, selection-rule
 * and metadata objects are new instances. The static getPluginSettingsKey overloads build storage
 * keys and put the version in a key only when it is above 1. The versioned-data methods report
 * this class as the current model, with no further migration.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.VersionedConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiMetadataStatus;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import de.priritor.reconfigure.api.Configuration;

import jakarta.annotation.Nonnull;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With field access, JAXB reads and writes the public fields directly, with no getters.
 * ignoreUnknown lets JSON that carries properties not declared here still deserialize instead of
 * failing.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings({
        "java:S1170",
        "java:S3008",
        "java:S116",
        "java:S1700",
        "HardCodedStringLiteral",
        "SpellCheckingInspection",
        "java:S2065",
        "java:S5852",
})
public class ConfigurationData implements VersionedConfigurationData, Configuration {

    @XmlTransient
    public static final int CURRENT_VERSION = 15;

    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationData.class);

    // Version read from stored data, 0 when absent. The copy constructor carries it over, but
    // getVersion ignores it and returns CURRENT_VERSION.
    public int version = 0;

    public String defaultRedirectUrl = "/";
    public boolean redirectToSso = false;
    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;
    public String logoutUrl;
    public boolean enableUserForLogin = false;
    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;
    public boolean showSelectionPageWhenEmailCookie = true;
    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String idpByEmailPageJavaScript;
    public String idpButtonsPageTemplate;
    public String serviceDeskErrorPageTemplate;

    // Each list is written as a wrapper element that holds one child per entry. The lists start
    // empty rather than null, which the copy constructor relies on, because new ArrayList and
    // addAll throw on a null source.
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<>();
    // @Nonnull only documents that these lists are not meant to be null; the annotation enforces
    // nothing at runtime.
    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    @Nonnull
    public List<String> nonSsoDestinations = new ArrayList<>();
    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    @Nonnull
    public List<String> nonSsoUserAgents = new ArrayList<>();
    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    @Nonnull
    public List<String> enforceSsoDestinations = new ArrayList<>();

    public boolean includeQueryStringForEnforceSsoDestinations = true;

    /**
     * How to handle service desk portals
     *
     * NONE - redirect none
     * ALL - redirect all
     * SELECTED - redirect only listed portals
     * ALL_BUT_SELECTED - redirect all but the listed ones
     */
    public enum RedirectServiceDeskPortals {

        NONE, ALL, SELECTED, ALL_BUT_SELECTED

    }

    // Defaults to NONE. serviceDeskPortalsToRedirect holds the portals that SELECTED and
    // ALL_BUT_SELECTED refer to.
    public RedirectServiceDeskPortals redirectServiceDeskPortals = RedirectServiceDeskPortals.NONE;
    public List<String> serviceDeskPortalsToRedirect = new ArrayList<>();

    public boolean setRememberMeCookie = false;
    public boolean fetchFromRemoteDirectory = true;
    public boolean triggerUpdateOnCrowdDirectories = true;
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public boolean validateSamlMessageXml = true;
    public boolean includeSigningCertificateInMetadata = true;
    public boolean includeEncryptionCertificateInMetadata = false;
    public boolean includeLogoutUrlInMetadata = false;
    public boolean blockPasswordAuthentication = false;
    public boolean blockUrlsWithPathParameters = true;
    public String entityId;
    public String privateKeyPEM;
    public String certificatePEM;
    public int clockSkew = 60;
    public boolean skipBaseUrlCheck = false;
    public int trackerStorageHours = 48;
    public int trackerCleanupIntervalInMinutes = 60;
    // A six-field cron with seconds first, which fires at second 0 of minute 0 of every hour: the
    // same hourly rate as the 60-minute interval above.
    public String trackerCleanupCronExpression = "0 0 * * * ?";
    public boolean useTrackerCleanupCronExpression = false;
    public int responseIdStorageIntervalInHours = 48;
    // 1440 minutes, which is one day.
    public int reloadMetadataIntervalInMinutes = 24 * 60;
    // Exposed through getMetadataInformation and setMetadataInformation; the copy constructor
    // gives each copy its own instance.
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();
    public boolean nossoEnabled = true;
    public long regexTimeout = 0;
    public String sessionCookieName;
    public boolean setSameSiteAttributeOnSessionCookie = false;
    public boolean attachSamlAssertionToSession = false;

    // Common
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<CommonIdpConfigurationData> idpConfigurations = new ArrayList<>();

    // IdP Selection by header
    @XmlElementWrapper(name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();
    @XmlElementWrapper(name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();

    @XmlElementWrapper(name = "allowedNotificationEmailAddresses")
    @XmlElement(name = "allowedNotificationEmailAddress")
    public List<String> allowedNotificationEmailAddresses = new ArrayList<>();

    // Common Metadata
    public String commonMetadataUrl = null;
    public String commonMetadataCertificate = null;
    public boolean commonMetadataAutoReload = false;
    // The wrapper and child elements share the name commonMetadataIdpsToSkip, so each entry sits
    // inside an element of the same name.
    @XmlElementWrapper(name = "commonMetadataIdpsToSkip")
    @XmlElement(name = "commonMetadataIdpsToSkip")
    public List<String> commonMetadataIdpsToSkip = new ArrayList<>();

    // The lines are joined with newlines into one multi-line expression text. It walks the IdP
    // metadata by optional chaining through EntityDescriptor, IDPSSODescriptor, the UI info and
    // its first DisplayName, and its last line falls back to "IdP $id" when any step yields
    // nothing.
    public String idpNameFromMetadataExpression = Stream.of(
            "md.data",
            "    ?.'md:EntityDescriptor'?._value",
            "    ?.'md:IDPSSODescriptor'?._value",
            "    ?.'md:Extensions'",
            "    ?.'mdui:UIInfo'?._value",
            "    ?.'mdui:DisplayName'?._value",
            "    ?.getAt(0)",
            "    ?: \"IdP $id\"").collect(Collectors.joining("\n"));

    public long oidcJwksCacheSize = 5;
    public long oidcJwksCacheExpiresInMinutes = 10;
    public int analyticsConsentLevel = 0;
    public MultiMetadataStatus multiMetadataStatus;
    public boolean acceptHolderOfKeyLikeBearer = false;
    // Copies the default blocked strings into a new list, so editing one configuration's list
    // leaves the shared defaults untouched.
    public List<String> redirectCheckerBlockedStrings = new ArrayList<>(Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS);

    public SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned = SAMLWrapperConfiguration.TrueFalseNone.TRUE;
    public SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned = SAMLWrapperConfiguration.TrueFalseNone.NONE;
    public boolean hideLoginForm = false;
    public boolean addDebugMessagesToTracker = true;
    public boolean sendEmailAddressToLoginPage = false;
    public boolean showLogoutMessageForWebsudoWhenNoIdPSession = true;

    // Leaves every field at its initializer value; JAXB or Jackson then sets the fields present in
    // the stored data.
    public ConfigurationData() {
        // No-arg default constructor for JAXB
    }

    @SuppressWarnings({
            "java:S3776",
    })
    // Creates a copy of all fields
    public ConfigurationData(ConfigurationData other) { // NOSONAR
        this.version = other.version;
        this.defaultRedirectUrl = other.defaultRedirectUrl;
        this.redirectToSso = other.redirectToSso;
        this.overrideLoggedOutUrlMethod = other.overrideLoggedOutUrlMethod;
        this.logoutUrl = other.logoutUrl;
        this.enableUserForLogin = other.enableUserForLogin;
        this.idpSelectionMethod = other.idpSelectionMethod;
        this.showSelectionPageWhenEmailCookie = other.showSelectionPageWhenEmailCookie;
        this.entityId = other.entityId;
        this.errorPageTemplate = other.errorPageTemplate;
        this.loggedInPageTemplate = other.loggedInPageTemplate;
        this.loggedOutPageTemplate = other.loggedOutPageTemplate;
        this.idpSelectionPageTemplate = other.idpSelectionPageTemplate;
        this.idpByEmailPageTemplate = other.idpByEmailPageTemplate;
        this.idpByEmailPageJavaScript = other.idpByEmailPageJavaScript;
        this.serviceDeskErrorPageTemplate = other.serviceDeskErrorPageTemplate;
        this.idpButtonsPageTemplate = other.idpButtonsPageTemplate;
        this.redirectServiceDeskPortals = other.redirectServiceDeskPortals;
        this.serviceDeskPortalsToRedirect = new ArrayList<>(other.serviceDeskPortalsToRedirect);
        this.setRememberMeCookie = other.setRememberMeCookie;
        this.fetchFromRemoteDirectory = other.fetchFromRemoteDirectory;
        this.triggerUpdateOnCrowdDirectories = other.triggerUpdateOnCrowdDirectories;
        this.enforceResponseValidityDates = other.enforceResponseValidityDates;
        this.enforceResponseIDUniqueness = other.enforceResponseIDUniqueness;
        this.validateSamlMessageXml = other.validateSamlMessageXml;
        this.includeSigningCertificateInMetadata = other.includeSigningCertificateInMetadata;
        this.includeEncryptionCertificateInMetadata = other.includeEncryptionCertificateInMetadata;
        this.includeLogoutUrlInMetadata = other.includeLogoutUrlInMetadata;
        this.reloadMetadataIntervalInMinutes = other.reloadMetadataIntervalInMinutes;
        this.idpNameFromMetadataExpression = other.idpNameFromMetadataExpression;
        this.privateKeyPEM = other.privateKeyPEM;
        this.certificatePEM = other.certificatePEM;
        this.clockSkew = other.clockSkew;
        this.skipBaseUrlCheck = other.skipBaseUrlCheck;
        this.trackerStorageHours = other.trackerStorageHours;
        this.responseIdStorageIntervalInHours = other.responseIdStorageIntervalInHours;
        this.trackerCleanupIntervalInMinutes = other.trackerCleanupIntervalInMinutes;
        this.trackerCleanupCronExpression = other.trackerCleanupCronExpression;
        this.useTrackerCleanupCronExpression = other.useTrackerCleanupCronExpression;
        this.nossoEnabled = other.nossoEnabled;

        this.commonMetadataUrl = other.commonMetadataUrl;
        this.commonMetadataCertificate = other.commonMetadataCertificate;
        this.commonMetadataAutoReload = other.commonMetadataAutoReload;
        this.commonMetadataIdpsToSkip = new ArrayList<>(other.commonMetadataIdpsToSkip);
        this.blockPasswordAuthentication = other.blockPasswordAuthentication;
        this.blockUrlsWithPathParameters = other.blockUrlsWithPathParameters;

        // Each list is recreated and filled with addAll instead of being assigned, so adding or
        // removing entries on one object never shows up in the other.
        this.groupsToAddUserTo = new ArrayList<>();
        this.groupsToAddUserTo.addAll(other.groupsToAddUserTo);
        this.nonSsoDestinations = new ArrayList<>();
        this.nonSsoDestinations.addAll(other.nonSsoDestinations);
        this.nonSsoUserAgents = new ArrayList<>();
        this.nonSsoUserAgents.addAll(other.nonSsoUserAgents);
        this.regexTimeout = other.regexTimeout;

        this.enforceSsoDestinations = new ArrayList<>();
        this.enforceSsoDestinations.addAll(other.enforceSsoDestinations);

        this.includeQueryStringForEnforceSsoDestinations = other.includeQueryStringForEnforceSsoDestinations;

        this.allowedNotificationEmailAddresses = new ArrayList<>();
        this.allowedNotificationEmailAddresses.addAll(other.allowedNotificationEmailAddresses);

        this.idpConfigurations = new ArrayList<>();
        // Each IdP is copied with the copy constructor of its concrete class, chosen by
        // protocolType. For example, an OIDC entry is cast to OidcIdpConfigurationData and then
        // copied. An entry whose protocolType matches none of the three branches is not added to
        // the copy.
        for (CommonIdpConfigurationData otherIdP : other.idpConfigurations) {
            if (otherIdP.protocolType == ProtocolType.SAML) {
                this.idpConfigurations.add(new SamlIdpConfigurationData((SamlIdpConfigurationData) otherIdP));
            } else if (otherIdP.protocolType == ProtocolType.OIDC) {
                this.idpConfigurations.add(new OidcIdpConfigurationData((OidcIdpConfigurationData) otherIdP));
            } else if (otherIdP.protocolType == ProtocolType.OAU2) {
                this.idpConfigurations.add(new OAuth2IdpConfigurationData((OAuth2IdpConfigurationData) otherIdP));
            }
        }

        // These two lists are not recreated here, because the field initializers already gave this
        // instance empty lists. Each entry is copied into a list that starts empty.
        for (EmailDomainIdpId item : other.emailDomainsForIdpSelection) {
            this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }

        for (HeaderValueIdpId item : other.requestHeadersForIdpSelection) {
            this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // Gives the copy its own metadata information object rather than sharing the source's.
        this.metadataInformation = new MetadataInformationImpl(other.metadataInformation);
        this.sessionCookieName = other.sessionCookieName;
        this.setSameSiteAttributeOnSessionCookie = other.setSameSiteAttributeOnSessionCookie;

        this.oidcJwksCacheExpiresInMinutes = other.oidcJwksCacheExpiresInMinutes;
        this.oidcJwksCacheSize = other.oidcJwksCacheSize;
        this.analyticsConsentLevel = other.analyticsConsentLevel;

        // multiMetadataStatus has no default, so a null source stays null in the copy instead of
        // being passed to the copy constructor.
        if (other.multiMetadataStatus != null) {
            this.multiMetadataStatus = new MultiMetadataStatus(other.multiMetadataStatus);
        }

        redirectCheckerBlockedStrings = new ArrayList<>(other.redirectCheckerBlockedStrings);

        authnRequestsSigned = other.authnRequestsSigned;
        wantAssertionsSigned = other.wantAssertionsSigned;
        acceptHolderOfKeyLikeBearer = other.acceptHolderOfKeyLikeBearer;
        hideLoginForm = other.hideLoginForm;
        addDebugMessagesToTracker = other.addDebugMessagesToTracker;
        sendEmailAddressToLoginPage = other.sendEmailAddressToLoginPage;
        showLogoutMessageForWebsudoWhenNoIdPSession = other.showLogoutMessageForWebsudoWhenNoIdPSession;
        attachSamlAssertionToSession = other.attachSamlAssertionToSession;
    }

    // Builds the key for the current model version; for example, parameter "x" gives
    // "com.priritor.atlasplugins.samlsso:15:x".
    public static String getPluginSettingsKey(String parameter) {
        return getPluginSettingsKey(parameter, CURRENT_VERSION);
    }

    // versioned=false yields the legacy key with no version segment, because version 1 falls into
    // the unversioned branch below.
    public static String getPluginSettingsKey(String parameter, boolean versioned) {
        if (versioned) {
            return getPluginSettingsKey(parameter, CURRENT_VERSION);
        }
        return getPluginSettingsKey(parameter, 1);
    }

    public static String getPluginSettingsKey(String parameter, int version) {
        if (version > 1) {
            return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;
        }
        return "com.priritor.atlasplugins.samlsso:" + parameter;
    }

    // Reports CURRENT_VERSION whatever the version field read from storage holds.
    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public ConfigurationData migrateToNewerModelVersion() {
        logger.debug("This is the latest version, not migrating.");
        return null;
    }

    @Override
    public MetadataInformationImpl getMetadataInformation() {
        return metadataInformation;
    }

    // Replaces the reference without copying, so later changes to the passed object show through
    // this configuration.
    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        this.metadataInformation = metadataInformation;
    }

}
