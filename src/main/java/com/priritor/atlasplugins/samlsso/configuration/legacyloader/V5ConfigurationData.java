package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import jakarta.annotation.Nonnull;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the version 5 configuration data model with all the fields that are stored and the XML annotations to tell JAXB
 * what to do with them.
 * It implements the {@link VersionedConfigurationData} interface and can thus migrate itself to a newer version.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V5ConfigurationData implements VersionedConfigurationData {

    /**
     * The version of this configuration model.
     */
    @XmlTransient
    public final static int CURRENT_VERSION = 5;

    /**
     * The logger.
     */
    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(V5ConfigurationData.class);

    /**
     * The version of this configuration data object.
     */
    public int version = 0;

    /**
     * The URL to redirect to if someone is logging in with no relay state.
     */
    public String defaultRedirectUrl;

    /**
     * Defines if the plugin should override the standard login URL of JIRA.
     */
    public boolean overrideLoginUrl;

    /**
     * If not {@code false} the plugin will not override the login form with an SSO prompt.
     */
    public boolean preventLoginForm;

    /**
     * Defines if the plugin should override the logged out page URL of JIRA.
     */
    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;

    /**
     * The logout URL to redirect to after logout.
     */
    public String logoutUrl;

    /**
     * This defines whether or not a user is activated when they log in via SSO.
     */
    public boolean enableUserForLogin;

    /**
     * The authentication request redirect method.
     */
    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;

    /**
     * Error page template.
     */
    public String errorPageTemplate;

    /**
     * Logged in page template.
     */
    public String loggedInPageTemplate;

    /**
     * Logged out page template.
     */
    public String loggedOutPageTemplate;

    /**
     * IdP selection page template.
     */
    public String idpSelectionPageTemplate;

    /**
     * IdP by email selection page template.
     */
    public String idpByEmailPageTemplate;

    /**
     * Service desk error page template.
     */
    public String serviceDeskErrorPageTemplate;

    /** The groups to add a user to. */
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<String>();

    /**
     * List of regular expression strings to be used on the destination URL to see if SSO should be bypassed.
     */
    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    @Nonnull
    public List<String> nonSsoDestinations = new ArrayList<String>();

    /**
     * List of regular expression strings to be used on the user agent string to see if it should be bypassed.
     */
    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    @Nonnull
    public List<String> nonSsoUserAgents = new ArrayList<String>();

    /**
     * List of destinations for which to enforce SSO even if the referer is the IdP.
     */
    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    @Nonnull
    public List<String> enforceSsoDestinations = new ArrayList<String>();

    /**
     * If {@code true} the query string is included when comparing the destination URL with the enforce SSO destinations.
     */
    public boolean includeQueryStringForEnforceSsoDestinations = true;

    /**
     * List of Jira Issue Collectors.
     */
    @XmlElementWrapper(name = "jiraIssueCollectors")
    @XmlElement(name = "jiraIssueCollector")
    public List<String> jiraIssueCollectors = new ArrayList<String>();

    /**
     * If {@code true} the plugin will redirect the user to the service desk directly if it was used for login.
     */
    public boolean redirectServiceDeskLogin;

    /**
     * If this is set to {@code true} a remember me cookie is set for the user.
     */
    public boolean setRememberMeCookie = false;

    /**
     * This defines whether or not the directory will be updated from the server (if the directory is not read only).
     */
    public boolean fetchFromRemoteDirectory = true;

    /**
     * This defines whether or not a crowd directory will be fetched from the server.
     */
    public boolean triggerUpdateOnCrowdDirectories = false;

    /**
     * If {@code true} the timeframe defined in the SAML response will be checked.
     */
    public boolean enforceResponseValidityDates = true;

    /**
     * If {@code true} SAML response IDs are checked for uniqueness.
     */
    public boolean enforceResponseIDUniqueness = true;

    /**
     * Controls whether the signing certificate is written into the SP metadata; on by default.
     */
    public boolean includeSigningCertificateInMetadata = true;

    /**
     * Controls whether the encryption certificate is written into the SP metadata; off by default.
     */
    public boolean includeEncryptionCertificateInMetadata = false;

    /**
     * Controls whether the logout URL is written into the SP metadata; off by default.
     */
    public boolean includeLogoutUrlInMetadata = false;

    /** The id of this plugin (SP); can be set separately for each IdP as well. */
    public String entityId;

    /**
     * The private key used for all SAML signing and encryption operations.
     */
    public String privateKeyPEM;

    /**
     * The X509 certificate for that key in PEM format.
     */
    public String certificatePEM;

    /**
     * The clock skew in the SAML validation.
     */
    public int clockSkew = 60;

    /**
     * If {@code true} the check whether the base URL configured in Jira matches the one specified in this plugin is skipped when logging in a user.
     */
    public boolean skipBaseUrlCheck = false;

    /**
     * Number of hours to anonymize tracker data.
     */
    public int trackerStorageHours = 48;

    /**
     * Interval for the tracker cleanup in minutes.
     */
    public int trackerCleanupIntervalInMinutes = 60;

    /**
     * Number of hours to store SAML response IDs.
     */
    public int responseIdStorageIntervalInHours = 48;

    /** The SP metadata information for this installation. */
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();

    /**
     * If set to {@code false} data of the NOSSO mechanism is ignored.
     */
    public boolean nossoEnabled = true;

    /**
     * This contains all configured IdPs.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<V5IdpConfiguration> idpConfigurations = new ArrayList<V5IdpConfiguration>();

    /** Contains all configured {@link HeaderValueIdpId} pairs for IdP selection based on request header. */
    @XmlElementWrapper(name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();

    /** Contains all configured {@link EmailDomainIdpId} pairs for IdP selection based on email. */
    @XmlElementWrapper(name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();

    /**
     * List of email addresses allowed to receive notifications.
     */
    @XmlElementWrapper(name = "allowedNotificationEmailAddresses")
    @XmlElement(name = "allowedNotificationEmailAddress")
    public List<String> allowedNotificationEmailAddresses = new ArrayList<String>();

    /**
     * Common metadata URL.
     */
    public String commonMetadataUrl = null;

    /**
     * Creates a new empty {@link VersionedConfigurationData} object.
     */
    public V5ConfigurationData() {
    }

    /**
     * Creates a deep copy of the given configuration.
     *
     * @param other the {@link V5ConfigurationData}.
     */
    public V5ConfigurationData(V5ConfigurationData other) {
        // The stored version field is copied as is, not reset to 5. Strings and enum constants are
        // immutable, so sharing them with the source is enough.
        this.version = other.version;
        this.defaultRedirectUrl = other.defaultRedirectUrl;
        this.overrideLoginUrl = other.overrideLoginUrl;
        this.overrideLoggedOutUrlMethod = other.overrideLoggedOutUrlMethod;
        this.preventLoginForm = other.preventLoginForm;
        this.logoutUrl = other.logoutUrl;
        this.enableUserForLogin = other.enableUserForLogin;
        this.idpSelectionMethod = other.idpSelectionMethod;
        this.entityId = other.entityId;
        this.errorPageTemplate = other.errorPageTemplate;
        this.loggedInPageTemplate = other.loggedInPageTemplate;
        this.loggedOutPageTemplate = other.loggedOutPageTemplate;
        this.idpSelectionPageTemplate = other.idpSelectionPageTemplate;
        this.idpByEmailPageTemplate = other.idpByEmailPageTemplate;
        this.serviceDeskErrorPageTemplate = other.serviceDeskErrorPageTemplate;
        this.redirectServiceDeskLogin = other.redirectServiceDeskLogin;
        this.setRememberMeCookie = other.setRememberMeCookie;
        this.fetchFromRemoteDirectory = other.fetchFromRemoteDirectory;
        this.triggerUpdateOnCrowdDirectories = other.triggerUpdateOnCrowdDirectories;
        this.enforceResponseValidityDates = other.enforceResponseValidityDates;
        this.enforceResponseIDUniqueness = other.enforceResponseIDUniqueness;
        this.includeSigningCertificateInMetadata = other.includeSigningCertificateInMetadata;
        this.includeEncryptionCertificateInMetadata = other.includeEncryptionCertificateInMetadata;
        this.includeLogoutUrlInMetadata = other.includeLogoutUrlInMetadata;
        this.privateKeyPEM = other.privateKeyPEM;
        this.certificatePEM = other.certificatePEM;
        this.clockSkew = other.clockSkew;
        this.skipBaseUrlCheck = other.skipBaseUrlCheck;
        this.trackerStorageHours = other.trackerStorageHours;
        this.responseIdStorageIntervalInHours = other.responseIdStorageIntervalInHours;
        this.trackerCleanupIntervalInMinutes = other.trackerCleanupIntervalInMinutes;
        this.nossoEnabled = other.nossoEnabled;
        this.commonMetadataUrl = other.commonMetadataUrl;

        // Copy arrays.
        this.groupsToAddUserTo = new ArrayList<>();
        // New lists are created so adding to or removing from the copy leaves the source
        // unchanged. ArrayList.addAll throws a NullPointerException if a source list is null.
        this.groupsToAddUserTo.addAll(other.groupsToAddUserTo);
        this.nonSsoDestinations = new ArrayList<>();
        this.nonSsoDestinations.addAll(other.nonSsoDestinations);
        this.nonSsoUserAgents = new ArrayList<>();
        this.nonSsoUserAgents.addAll(other.nonSsoUserAgents);
        this.enforceSsoDestinations = new ArrayList<>();
        this.enforceSsoDestinations.addAll(other.enforceSsoDestinations);
        this.includeQueryStringForEnforceSsoDestinations = other.includeQueryStringForEnforceSsoDestinations;
        this.allowedNotificationEmailAddresses = new ArrayList<>();
        this.allowedNotificationEmailAddresses.addAll(other.allowedNotificationEmailAddresses);
        this.jiraIssueCollectors = new ArrayList<>();
        this.jiraIssueCollectors.addAll(other.jiraIssueCollectors);

        // Copy IdP configurations.
        this.idpConfigurations = new ArrayList<>();
        // Every IdP is copied through its own copy constructor so the two objects share no IdP
        // instances; order is preserved.
        for (V5IdpConfiguration otherIdP : other.idpConfigurations) {
            this.idpConfigurations.add(new V5IdpConfiguration(otherIdP));
        }

        // Copy the selection mechanisms.
        for (EmailDomainIdpId item : other.emailDomainsForIdpSelection) {
            // Appends to the empty list created by the field initializer, which is distinct per
            // instance, so no shared list results.
            this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }
        // Each header selection entry is copied individually so the copy holds no shared entries.
        for (HeaderValueIdpId item : other.requestHeadersForIdpSelection) {
            this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // Copy the metadata information.
        this.metadataInformation = new MetadataInformationImpl(other.metadataInformation);
    }

    /**
     * Returns the key to store plugin settings under.
     *
     * @param parameter the parameter to get.
     *
     * @return the key.
     */
    public static final String getPluginSettingsKey(String parameter) {
        // Always builds the key for version 5 with the version segment included.
        return getPluginSettingsKey(parameter, CURRENT_VERSION);
    }

    /**
     * Returns the key to store plugin settings under.
     *
     * @param parameter the parameter to get.
     * @param versioned if {@code true} the configuration is stored versioned and thus in the key we prepend the version.
     *
     *
     * @return the key.
     */
    public static final String getPluginSettingsKey(String parameter, boolean versioned) {
        // false maps to version 1, which yields the key without a version segment; true always
        // uses version 5, never a later one.
        if (versioned) {
            return getPluginSettingsKey(parameter, CURRENT_VERSION);
        } else {
            // All configurations before a certain version had no version prepended in
            // the key.
            return getPluginSettingsKey(parameter, 1);
        }
    }

    /**
     * Returns the key to store plugin settings under.
     *
     * @param parameter the parameter to get.
     * @param version the configuration data version to retrieve this setting for.
     *
     *
     * @return the key.
     */
    public static final String getPluginSettingsKey(String parameter, int version) {
        // Versions above 1 put the number between prefix and parameter. For example, parameter
        // "config" with version 5 gives "com.priritor.atlasplugins.samlsso:5:config". Version 1, 0
        // or a negative value gives "com.priritor.atlasplugins.samlsso:config" with no version
        // segment.
        if (version > 1) {
            return "com.priritor.atlasplugins.samlsso" + ":" + version + ":" + parameter;
        } else {
            return "com.priritor.atlasplugins.samlsso" + ":" + parameter;
        }
    }

    /**
     * Always reports 5 regardless of the persisted version field, so the model type, not the
     * stored number, decides which migration step runs next.
     */
    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Builds a separate version 6 object; this instance is not modified. All lists and the
     * metadata information are newly allocated, so later edits to either model do not affect the
     * other.
     */
    @Override
    public V6ConfigurationData migrateToNewerModelVersion() {
        // Logs "5 to 6", since the target is always CURRENT_VERSION + 1.
        logger.debug("Migrating ConfigurationData from version {} to {}.", CURRENT_VERSION, CURRENT_VERSION + 1);

        final V6ConfigurationData migratedConfigurationData = new V6ConfigurationData();

        // Set explicitly to 6 rather than copied from the stored version field, which may still
        // hold its default of 0.
        migratedConfigurationData.version = CURRENT_VERSION + 1;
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

        // Copy arrays.
        migratedConfigurationData.groupsToAddUserTo = new ArrayList<>();
        // Group names are plain strings, so a new list with the same elements is a full copy.
        migratedConfigurationData.groupsToAddUserTo.addAll(groupsToAddUserTo);
        migratedConfigurationData.nonSsoDestinations = new ArrayList<>();

        // Quote the regular expression.
        for (String destination : nonSsoDestinations) {
            // Each version 5 entry is treated as literal text that may appear anywhere in the
            // destination URL. Pattern.quote wraps it in \Q...\E, so characters such as '.', '?'
            // or '*' lose their regex meaning. The surrounding ".*" lets a full match succeed on
            // any URL that contains it. For example, "/rest/api?x=1" becomes
            // ".*\Q/rest/api?x=1\E.*". Migrating an already converted list again would wrap the
            // entries twice.
            migratedConfigurationData.nonSsoDestinations.add(".*" + Pattern.quote(destination) + ".*");
        }

        // User agents and enforce SSO destinations are copied unchanged, unlike the non SSO
        // destinations above.
        migratedConfigurationData.nonSsoUserAgents = new ArrayList<>();
        migratedConfigurationData.nonSsoUserAgents.addAll(nonSsoUserAgents);
        migratedConfigurationData.enforceSsoDestinations = new ArrayList<>();
        migratedConfigurationData.enforceSsoDestinations.addAll(enforceSsoDestinations);
        migratedConfigurationData.jiraIssueCollectors = new ArrayList<>();
        migratedConfigurationData.jiraIssueCollectors.addAll(jiraIssueCollectors);

        // Migrate IdP configurations.
        migratedConfigurationData.idpConfigurations = new ArrayList<>();
        // Each IdP is converted through its own migration and the list order is kept.
        for (V5IdpConfiguration v5IdpConfiguration : idpConfigurations) {
            migratedConfigurationData.idpConfigurations.add(v5IdpConfiguration.migrateToNewerModelVersion());
        }

        // Copy the selection mechanisms.
        migratedConfigurationData.emailDomainsForIdpSelection = new ArrayList<>();
        // Entries are copied one by one so the version 6 object holds no references into this
        // object's selection lists.
        for (EmailDomainIdpId item : emailDomainsForIdpSelection) {
            migratedConfigurationData.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }
        migratedConfigurationData.requestHeadersForIdpSelection = new ArrayList<>();
        for (HeaderValueIdpId item : requestHeadersForIdpSelection) {
            migratedConfigurationData.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // Copy the metadata information.
        migratedConfigurationData.metadataInformation = new MetadataInformationImpl(metadataInformation);

        // The result is a new object, and the caller decides what to do with it.
        return migratedConfigurationData;
    }

    /**
     * Returns the live field, not a copy; changes through the returned object alter this
     * configuration.
     */
    @Override
    public MetadataInformation getMetadataInformation() {
        return metadataInformation;
    }

    /**
     * Stores the given reference as is, without copying or a null check. The caller's later
     * changes to that object show up in this configuration.
     */
    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        this.metadataInformation = metadataInformation;
    }

}
