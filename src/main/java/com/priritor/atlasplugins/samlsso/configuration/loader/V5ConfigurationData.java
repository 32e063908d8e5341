package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings for the whole plugin.
 *
 * This class captures the configuration in version 5 of the settings schema.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class V5ConfigurationData implements VersionedConfigurationData {
    /**
     * The version of the settings schema captured by this class.
     */
    @XmlTransient
    public static final int CURRENT_VERSION = 5;

    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(V5ConfigurationData.class);

    /**
     * Schema version.
     */
    public int version = 0;

    // Entity Configuration
    public String defaultRedirectUrl;

    public boolean overrideLoginUrl;

    /**
     * Whether to avoid explicitly showing the login form.
     */
    public boolean preventLoginForm;


    /**
     * With field access, a value missing from the stored data leaves this initializer's default in
     * place, because the no-argument constructor runs first. The same holds for the other
     * initialized fields.
     */
    public PluginConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = PluginConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;

    /**
     * Global URL to send users to after logout.
     */
    public String logoutUrl;

    /**
     * Whether to automatically enable users after a successful SAML single sign-on, if they were previously disabled.
     */
    public boolean enableUserForLogin;

    public PluginConfiguration.IdpSelectionMethod idpSelectionMethod = PluginConfiguration.IdpSelectionMethod.FIRST;

    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;

    /**
     * The wrapper and element names are the stored XML names. Renaming them stops existing stored
     * settings from being read into this list.
     */
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<>();

    /**
     * List of non-SSO destinations, stored as plain text rather than regular expressions.
     */
    @XmlElementWrapper (name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    @Nonnull
    public List<String> nonSsoDestinations = new ArrayList<>();

    /**
     * List of user agents to which to offer non-SSO authentication.
     */
    @XmlElementWrapper (name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    @Nonnull
    public List<String> nonSsoUserAgents = new ArrayList<>();

    /**
     * List of destinations to which to force SSO authentication in spite of appearing in {@link #nonSsoDestinations}.
     */
    @XmlElementWrapper (name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    @Nonnull
    public List<String> enforceSsoDestinations = new ArrayList<>();

    /**
     * Whether enforceSsoDestinations should include the query string in the match.
     */
    public boolean includeQueryStringForEnforceSsoDestinations = true;

    @XmlElementWrapper (name = "jiraIssueCollectors")
    @XmlElement(name = "jiraIssueCollector")
    public List<String> jiraIssueCollectors = new ArrayList<>();

    public boolean redirectServiceDeskLogin;

    // SSO config

    public boolean setRememberMeCookie = false;
    public boolean fetchFromRemoteDirectory = true;
    public boolean triggerUpdateOnCrowdDirectories = false;
    /**
     * Check that response timestamps and assertion expiry dates are in range.
     */
    public boolean enforceResponseValidityDates = true;
    /**
     * Check that a response ID isn't accepted more than once.
     */
    public boolean enforceResponseIDUniqueness = true;

    /**
     * Whether to include the signing certificate in the SAML metadata.
     */
    public boolean includeSigningCertificateInMetadata = true;

    /**
     * Whether to include the encryption certificate in the SAML metadata.
     */
    public boolean includeEncryptionCertificateInMetadata = false;

    /**
     * Whether to include the global logout URL in the SAML metadata.
     */
    public boolean includeLogoutUrlInMetadata = false;

    /**
     * Plugin-global configured EntityID.
     */
    public String entityId;
    /**
     * Plugin-global configured private key PEM.
     */
    public String privateKeyPEM;
    /**
     * Plugin-global configured X509Certificate PEM.
     */
    public String certificatePEM;

    public int clockSkew = 60;

    public boolean skipBaseUrlCheck = false;
    /**
     * These three periods use the units in their names: 48 hours, 60 minutes and 48 hours
     * respectively.
     */
    public int trackerStorageHours = 48;
    public int trackerCleanupIntervalInMinutes = 60;
    public int responseIdStorageIntervalInHours = 48;

    // Global IDP config

    public MetadataInformation metadataInformation = new MetadataInformation();

    public boolean nossoEnabled = true;

    // IDP-specific IDP config

    @XmlElementWrapper (name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<V5IdpConfiguration> idpConfigurations = new ArrayList<>();

    @XmlElementWrapper (name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();

    @XmlElementWrapper (name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();

    @XmlElementWrapper (name = "allowedNotificationEmailAddresses")
    @XmlElement(name = "allowedNotificationEmailAddress")
    public List<String> allowedNotificationEmailAddresses = new ArrayList<>();

    public String commonMetadataUrl = null;

    // For JAXB

    public V5ConfigurationData() {
    }

    /**
     * Copy constructor.
     *
     * @param other
     *            settings to copy
     */
    public V5ConfigurationData (V5ConfigurationData other) {
        // The field is copied as stored in the source, so it may differ from CURRENT_VERSION.
        version = other.version;

        defaultRedirectUrl = other.defaultRedirectUrl;
        overrideLoginUrl = other.overrideLoginUrl;
        overrideLoggedOutUrlMethod = other.overrideLoggedOutUrlMethod;
        preventLoginForm = other.preventLoginForm;
        logoutUrl = other.logoutUrl;
        enableUserForLogin = other.enableUserForLogin;
        idpSelectionMethod = other.idpSelectionMethod;
        entityId = other.entityId;

        errorPageTemplate = other.errorPageTemplate;
        loggedInPageTemplate = other.loggedInPageTemplate;
        loggedOutPageTemplate = other.loggedOutPageTemplate;
        idpSelectionPageTemplate = other.idpSelectionPageTemplate;
        idpByEmailPageTemplate = other.idpByEmailPageTemplate;
        serviceDeskErrorPageTemplate = other.serviceDeskErrorPageTemplate;
        redirectServiceDeskLogin = other.redirectServiceDeskLogin;

        setRememberMeCookie = other.setRememberMeCookie;
        fetchFromRemoteDirectory = other.fetchFromRemoteDirectory;
        triggerUpdateOnCrowdDirectories = other.triggerUpdateOnCrowdDirectories;
        enforceResponseValidityDates = other.enforceResponseValidityDates;
        enforceResponseIDUniqueness = other.enforceResponseIDUniqueness;
        includeSigningCertificateInMetadata = other.includeSigningCertificateInMetadata;
        includeEncryptionCertificateInMetadata = other.includeEncryptionCertificateInMetadata;
        includeLogoutUrlInMetadata = other.includeLogoutUrlInMetadata;

        privateKeyPEM = other.privateKeyPEM;
        certificatePEM = other.certificatePEM;

        clockSkew = other.clockSkew;

        skipBaseUrlCheck = other.skipBaseUrlCheck;
        trackerStorageHours = other.trackerStorageHours;
        responseIdStorageIntervalInHours = other.responseIdStorageIntervalInHours;
        trackerCleanupIntervalInMinutes = other.trackerCleanupIntervalInMinutes;

        nossoEnabled = other.nossoEnabled;
        commonMetadataUrl = other.commonMetadataUrl;

        // Lists get fresh instances so that changing the copy's lists never alters the source's
        // lists. A null list in the source makes addAll throw a NullPointerException.
        groupsToAddUserTo = new ArrayList<>();
        groupsToAddUserTo.addAll(other.groupsToAddUserTo);
        nonSsoDestinations = new ArrayList<>();
        nonSsoDestinations.addAll(other.nonSsoDestinations);
        nonSsoUserAgents = new ArrayList<>();
        nonSsoUserAgents.addAll(other.nonSsoUserAgents);
        enforceSsoDestinations = new ArrayList<>();
        enforceSsoDestinations.addAll(other.enforceSsoDestinations);
        includeQueryStringForEnforceSsoDestinations = other.includeQueryStringForEnforceSsoDestinations;
        allowedNotificationEmailAddresses = new ArrayList<>();
        allowedNotificationEmailAddresses.addAll(other.allowedNotificationEmailAddresses);
        jiraIssueCollectors = new ArrayList<>();
        jiraIssueCollectors.addAll(other.jiraIssueCollectors);

        // IdP entries are copied one by one through the copy constructor, so the copy does not
        // hold the source's entry objects.
        idpConfigurations = new ArrayList<>();
        for (V5IdpConfiguration otherIdP : other.idpConfigurations) {
            idpConfigurations.add(new V5IdpConfiguration(otherIdP));
        }
        // These two lists are not reassigned here. They are the empty lists from the field
        // initializers, which run before this constructor body.
        for (EmailDomainIdpId item : other.emailDomainsForIdpSelection) {
            emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }
        for (HeaderValueIdpId item : other.requestHeadersForIdpSelection) {
            requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // A new MetadataInformation is built from the source's one, so the two objects do not
        // share the same instance.
        metadataInformation = new MetadataInformation(other.metadataInformation);
    }

    /**
     * Return the storage key for a given parameter in this settings schema version.
     *
     * @param parameter
     *            the name of the settings parameter
     * @return the storage key for that parameter in this schema version
     */
    public static final String getPluginSettingsKey(String parameter) {
        // This is the same as calling the versioned overload with true.
        return getPluginSettingsKey(parameter, CURRENT_VERSION);
    }

    /**
     * Return the storage key for a given parameter.
     *
     * @param parameter
     *            the name of the settings parameter
     * @param versioned
     *            <code>true</code> for the key of this settings schema version; <code>false</code> for the
     *            unversioned key
     *
     * @return the storage key for the specified parameter
     */
    public static final String getPluginSettingsKey(String parameter, boolean versioned) {
        if (versioned) {
            return getPluginSettingsKey(parameter, CURRENT_VERSION);
        } else {
            // Passing 1 selects the unversioned key form, because only versions above 1 get a
            // version segment.
            return getPluginSettingsKey(parameter, 1);
        }
    }

    /**
     * Return the storage key for a given parameter.
     *
     * @param parameter
     *            the name of the settings parameter
     * @param version
     *            the schema version for which the key is requested; versions up to 1 use the unversioned key
     *
     * @return the storage key for the specified parameter in the specified schema version
     */
    public static final String getPluginSettingsKey(String parameter, int version) {
        // Versions above 1 embed the version between prefix and parameter. For example, ("foo", 5)
        // gives "com.priritor.atlasplugins.samlsso:5:foo".
        if (version > 1) {
            return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;
        }
        // Version 1 and anything lower, including 0 or negative values, share the unversioned key.
        // For example, ("foo", 1) gives "com.priritor.atlasplugins.samlsso:foo".
        return "com.priritor.atlasplugins.samlsso:" + parameter;
    }

    @Override
    public int getVersion() {
        // This returns the schema version of this class, not the version field. The field defaults
        // to 0 and holds whatever was deserialized or copied.
        return CURRENT_VERSION;
    }

    @Override
    public ConfigurationData migrateToNewerModelVersion() {
        // The version numbers in this message come from CURRENT_VERSION, not from the stored
        // version field.
        logger.debug("Migrating ConfigurationData from version {} to {}.", CURRENT_VERSION, CURRENT_VERSION + 1);

        ConfigurationData migratedConfigurationData = new ConfigurationData();
        // The target version is written as a literal. It must stay equal to CURRENT_VERSION + 1,
        // the version named in the debug message above.
        migratedConfigurationData.version = 6;

        migratedConfigurationData.defaultRedirectUrl = defaultRedirectUrl;
        migratedConfigurationData.overrideLoginUrl = overrideLoginUrl;
        migratedConfigurationData.overrideLoggedOutUrlMethod = overrideLoggedOutUrlMethod;
        migratedConfigurationData.preventLoginForm = preventLoginForm;
        migratedConfigurationData.logoutUrl = logoutUrl;
        migratedConfigurationData.enableUserForLogin = enableUserForLogin;
        migratedConfigurationData.idpSelectionMethod = idpSelectionMethod;
        migratedConfigurationData.entityId = entityId;

        migratedConfigurationData.errorPageTemplate = errorPageTemplate;
        migratedConfigurationData.loggedInPageTemplate = loggedInPageTemplate;
        migratedConfigurationData.loggedOutPageTemplate = loggedOutPageTemplate;
        migratedConfigurationData.idpSelectionPageTemplate = idpSelectionPageTemplate;
        migratedConfigurationData.idpByEmailPageTemplate = idpByEmailPageTemplate;
        migratedConfigurationData.serviceDeskErrorPageTemplate = serviceDeskErrorPageTemplate;
        migratedConfigurationData.redirectServiceDeskLogin = redirectServiceDeskLogin;

        migratedConfigurationData.setRememberMeCookie = setRememberMeCookie;
        migratedConfigurationData.fetchFromRemoteDirectory = fetchFromRemoteDirectory;
        migratedConfigurationData.triggerUpdateOnCrowdDirectories = triggerUpdateOnCrowdDirectories;
        migratedConfigurationData.enforceResponseValidityDates = enforceResponseValidityDates;
        migratedConfigurationData.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
        migratedConfigurationData.includeSigningCertificateInMetadata = includeSigningCertificateInMetadata;
        migratedConfigurationData.includeEncryptionCertificateInMetadata = includeEncryptionCertificateInMetadata;
        migratedConfigurationData.includeLogoutUrlInMetadata = includeLogoutUrlInMetadata;

        migratedConfigurationData.privateKeyPEM = privateKeyPEM;
        migratedConfigurationData.certificatePEM = certificatePEM;

        migratedConfigurationData.clockSkew = clockSkew;

        migratedConfigurationData.skipBaseUrlCheck = skipBaseUrlCheck;
        migratedConfigurationData.trackerStorageHours = trackerStorageHours;
        migratedConfigurationData.responseIdStorageIntervalInHours = responseIdStorageIntervalInHours;
        migratedConfigurationData.trackerCleanupIntervalInMinutes = trackerCleanupIntervalInMinutes;

        migratedConfigurationData.nossoEnabled = nossoEnabled;
        migratedConfigurationData.commonMetadataUrl = commonMetadataUrl;

        migratedConfigurationData.groupsToAddUserTo = new ArrayList<>();
        migratedConfigurationData.groupsToAddUserTo.addAll(groupsToAddUserTo);

        // nonSsoDestinations become regular expressions matching the literal text anywhere
        migratedConfigurationData.nonSsoDestinations = new ArrayList<>();
        for (String destination : nonSsoDestinations) {
            // Each literal destination is quoted and wrapped so the resulting regular expression
            // matches it anywhere in the text. For example, "/rest/api" becomes
            // ".*\Q/rest/api\E.*", so a "." or "?" in the stored text stays literal instead of
            // acting as a metacharacter.
            migratedConfigurationData.nonSsoDestinations.add(".*" + Pattern.quote(destination) + ".*");
        }

        migratedConfigurationData.nonSsoUserAgents = new ArrayList<>();
        migratedConfigurationData.nonSsoUserAgents.addAll(nonSsoUserAgents);

        migratedConfigurationData.enforceSsoDestinations = new ArrayList<>();
        // Unlike nonSsoDestinations, enforceSsoDestinations are carried over as they stand, with
        // no quoting or wrapping.
        migratedConfigurationData.enforceSsoDestinations.addAll(enforceSsoDestinations);

        migratedConfigurationData.jiraIssueCollectors = new ArrayList<>();
        migratedConfigurationData.jiraIssueCollectors.addAll(jiraIssueCollectors);

        migratedConfigurationData.idpConfigurations = new ArrayList<>();
        for (V5IdpConfiguration v5IdpConfiguration: idpConfigurations) {
            // IdP entries go through their own migration step rather than a copy, because the
            // newer model stores a different IdP type.
            migratedConfigurationData.idpConfigurations.add(v5IdpConfiguration.migrateToNewerModelVersion());
        }

        migratedConfigurationData.emailDomainsForIdpSelection = new ArrayList<>();
        for (EmailDomainIdpId item : emailDomainsForIdpSelection) {
            // Selection entries are the same type in both versions, so each is copied through its
            // copy constructor rather than shared with this object.
            migratedConfigurationData.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }

        migratedConfigurationData.requestHeadersForIdpSelection = new ArrayList<>();
        for (HeaderValueIdpId item : requestHeadersForIdpSelection) {
            migratedConfigurationData.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        migratedConfigurationData.metadataInformation = new MetadataInformation(metadataInformation);
        return migratedConfigurationData;
    }

    @Override
    public MetadataInformation getMetadataInformation() {
        // This returns the live object, so a caller's changes to it alter these settings directly.
        return metadataInformation;
    }

    @Override
    public void setMetadataInformation(MetadataInformation metadataInformation) {
        // The argument is stored by reference without a copy. Passing null leaves the field null,
        // and the copy constructor and migration then pass that null to the MetadataInformation
        // copy constructor.
        this.metadataInformation = metadataInformation;
    }

}
