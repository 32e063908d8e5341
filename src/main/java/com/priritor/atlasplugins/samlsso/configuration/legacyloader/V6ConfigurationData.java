/*
 * Holds version 6 of the SAML single sign-on settings as public fields that JAXB and Jackson read
 * and write, each with a default that applies when stored data omits it. A copy constructor builds
 * a separate instance with fresh lists and newly constructed nested objects.
 * migrateToNewerModelVersion fills a V7ConfigurationData from the same values and converts each
 * IdP entry through that entry's own migration. Static getPluginSettingsKey overloads build
 * plugin-settings keys and add a version segment only for versions above 1. The metadata accessors
 * read and replace a single MetadataInformationImpl field.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With FIELD access, JAXB maps every instance field not marked transient, so renaming an
 * unannotated field renames its XML element. Jackson skips unknown JSON properties instead of
 * failing. The bare JsonInclude keeps null-valued fields in the output.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V6ConfigurationData implements VersionedConfigurationData {
    /**
     * This is the model version this class represents. getVersion, the single-argument
     * getPluginSettingsKey and the migration log message all read it.
     */
    @XmlTransient
    public static final int CURRENT_VERSION = 6;
    /**
     * It is used only for the debug message written during migration.
     */
    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(V6ConfigurationData.class);

    /**
     * This serialized marker starts at 0 and is filled from stored data. getVersion does not read
     * it, and the copy constructor carries it over unchanged.
     */
    public int version = 0;

    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean preventLoginForm;
    /**
     * Defaults to REDIRECT_SSO_ONLY when stored data supplies no value.
     */
    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;
    public String logoutUrl;
    public boolean enableUserForLogin;

    // Used for idp selection
    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;

    // templates
    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;


    // Groups
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<String>();

    // Destinations
    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    @Nonnull
    public List<String> nonSsoDestinations = new ArrayList<String>();

    // User agents
    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    @Nonnull
    public List<String> nonSsoUserAgents = new ArrayList<String>();

    /**
     * Stored as an enforceSsoDestinations element that wraps one enforceSsoDestination element per
     * entry. The flag below defaults to true and is copied next to this list in the copy
     * constructor.
     */
    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    @Nonnull
    public List<String> enforceSsoDestinations = new ArrayList<String>();
    public boolean includeQueryStringForEnforceSsoDestinations = true;


    // Jira issue collectors
    @XmlElementWrapper(name = "jiraIssueCollectors")
    @XmlElement(name = "jiraIssueCollector")
    public List<String> jiraIssueCollectors = new ArrayList<String>();

    // Jira service desk
    public boolean redirectServiceDeskLogin;


    // General
    public boolean setRememberMeCookie = false;
    /**
     * These defaults hold for any flag absent from stored data, because reading starts from an
     * instance made by the no-argument constructor.
     */
    public boolean fetchFromRemoteDirectory = true;
    public boolean triggerUpdateOnCrowdDirectories = false;
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public boolean includeSigningCertificateInMetadata = true;
    public boolean includeEncryptionCertificateInMetadata = false;
    public boolean includeLogoutUrlInMetadata = false;
    public boolean blockPasswordAuthentication = false;


    // Entity config
    public String entityId;
    /**
     * Key and certificate are kept as PEM text. The copy constructor and migration both copy them
     * as plain string references.
     */
    public String privateKeyPEM;
    public String certificatePEM;
    /**
     * The default of 60 stays when stored data omits the value, and migration passes it unchanged
     * to V7.
     */
    public int clockSkew = 60;

    // Skip base URL check
    public boolean skipBaseUrlCheck = false;

    // Tracker configuration
    public int trackerStorageHours = 48;
    /**
     * The defaults pair a 48-hour tracker storage period with a 60-minute cleanup interval.
     */
    public int trackerCleanupIntervalInMinutes = 60;

    // ResponseId storage interval
    public int responseIdStorageIntervalInHours = 48;

    // Entity Descriptor information
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();


    // NO SSO Enabled
    public boolean nossoEnabled = true;

    // IdP configuration
    @XmlElementWrapper(name="idpConfigurations")
    @XmlElement(name="idpConfiguration")
    public List<V6IdpConfiguration> idpConfigurations = new ArrayList<V6IdpConfiguration>();

    /**
     * In XML this is a requestHeadersForIdpSelection wrapper holding one
     * requestHeaderForIdpSelection element per HeaderValueIdpId.
     */
    @XmlElementWrapper(name="requestHeadersForIdpSelection")
    @XmlElement(name="requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<HeaderValueIdpId>();

    /**
     * In XML this is an emailDomainsForIdpSelection wrapper holding one emailDomainForIdpSelection
     * element per EmailDomainIdpId.
     */
    @XmlElementWrapper(name="emailDomainsForIdpSelection")
    @XmlElement(name="emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<EmailDomainIdpId>();


    @XmlElementWrapper(name = "allowedNotificationEmailAddresses")
    @XmlElement(name = "allowedNotificationEmailAddress")
    public List<String> allowedNotificationEmailAddresses = new ArrayList<String>();

    /**
     * Null by default, unlike the list fields, which start as empty lists.
     */
    public String commonMetadataUrl = null;


    /**
     * JAXB needs this no-argument constructor to create an instance before filling its fields. The
     * field initializers supply every default.
     */
    public V6ConfigurationData() {
    }

    // Copy constructor
    public V6ConfigurationData(V6ConfigurationData original) {
        // Copies the stored version field as is, so data read without a version value keeps 0.
        version = original.version;

        this.defaultRedirectUrl = original.defaultRedirectUrl;
        this.overrideLoginUrl = original.overrideLoginUrl;
        this.overrideLoggedOutUrlMethod = original.overrideLoggedOutUrlMethod;
        this.preventLoginForm = original.preventLoginForm;
        this.logoutUrl = original.logoutUrl;
        this.enableUserForLogin = original.enableUserForLogin;
        this.idpSelectionMethod = original.idpSelectionMethod;
        this.entityId = original.entityId;
        this.errorPageTemplate = original.errorPageTemplate;
        this.loggedInPageTemplate = original.loggedInPageTemplate;
        this.loggedOutPageTemplate = original.loggedOutPageTemplate;
        this.idpSelectionPageTemplate = original.idpSelectionPageTemplate;
        this.idpByEmailPageTemplate = original.idpByEmailPageTemplate;
        this.serviceDeskErrorPageTemplate = original.serviceDeskErrorPageTemplate;
        this.redirectServiceDeskLogin = original.redirectServiceDeskLogin;
        this.setRememberMeCookie = original.setRememberMeCookie;
        this.fetchFromRemoteDirectory = original.fetchFromRemoteDirectory;
        this.triggerUpdateOnCrowdDirectories = original.triggerUpdateOnCrowdDirectories;
        this.enforceResponseValidityDates = original.enforceResponseValidityDates;
        this.enforceResponseIDUniqueness = original.enforceResponseIDUniqueness;
        this.includeSigningCertificateInMetadata = original.includeSigningCertificateInMetadata;
        this.includeEncryptionCertificateInMetadata = original.includeEncryptionCertificateInMetadata;
        this.includeLogoutUrlInMetadata = original.includeLogoutUrlInMetadata;
        this.privateKeyPEM = original.privateKeyPEM;
        this.certificatePEM = original.certificatePEM;
        this.clockSkew = original.clockSkew;
        this.skipBaseUrlCheck = original.skipBaseUrlCheck;
        this.trackerStorageHours = original.trackerStorageHours;
        this.responseIdStorageIntervalInHours = original.responseIdStorageIntervalInHours;
        this.trackerCleanupIntervalInMinutes = original.trackerCleanupIntervalInMinutes;
        this.nossoEnabled = original.nossoEnabled;
        this.commonMetadataUrl = original.commonMetadataUrl;
        this.blockPasswordAuthentication = original.blockPasswordAuthentication;

        // Each string list is rebuilt as a new ArrayList, so adding or removing entries on the
        // copy leaves the original's lists untouched. The strings themselves are immutable and can
        // be shared.
        groupsToAddUserTo = new ArrayList<String>();
        groupsToAddUserTo.addAll(original.groupsToAddUserTo);

        nonSsoDestinations = new ArrayList<String>();
        nonSsoDestinations.addAll(original.nonSsoDestinations);

        nonSsoUserAgents = new ArrayList<String>();
        nonSsoUserAgents.addAll(original.nonSsoUserAgents);

        this.enforceSsoDestinations = new ArrayList<String>();
        this.enforceSsoDestinations.addAll(original.enforceSsoDestinations);
        this.includeQueryStringForEnforceSsoDestinations = original.includeQueryStringForEnforceSsoDestinations;

        this.allowedNotificationEmailAddresses = new ArrayList<String>();
        this.allowedNotificationEmailAddresses.addAll(original.allowedNotificationEmailAddresses);

        this.jiraIssueCollectors = new ArrayList<String>();
        this.jiraIssueCollectors.addAll(original.jiraIssueCollectors);

        // Clone the IdP configurations
        idpConfigurations = new ArrayList<V6IdpConfiguration>();
        // Each IdP entry goes through the V6IdpConfiguration constructor that takes an existing
        // entry, and the original order is kept.
        for(V6IdpConfiguration originalIdP : original.idpConfigurations) {
            idpConfigurations.add(new V6IdpConfiguration(originalIdP));
        }

        // No new list is made here. The field initializer has already given this instance an empty
        // list before the constructor body runs, so the rebuilt items are appended to it.
        for(EmailDomainIdpId item : original.emailDomainsForIdpSelection) {
            emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }

        for(HeaderValueIdpId item : original.requestHeadersForIdpSelection) {
            requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // The metadata object is rebuilt through the MetadataInformationImpl constructor that
        // takes an existing instance, rather than sharing the original's reference.
        this.metadataInformation = new MetadataInformationImpl(original.metadataInformation);
    }

    /**
     * Returns the key to pass to the plugin settings.
     *
     * @param parameter Name of the parameter
     * @return Key for the PluginSettings implementation.
     */
    public static final String getPluginSettingsKey(final String parameter) {
        // Delegates with CURRENT_VERSION, so the key carries the version segment. For example,
        // parameter "x" gives com.priritor.atlasplugins.samlsso:6:x.
        return getPluginSettingsKey(parameter, CURRENT_VERSION);
    }

    /**
     * Returns the key to pass to the plugin settings.
     *
     * @param parameter Name of the parameter to configure.
     * @param uniqueForVersion Whether or not this particular configuration is specific to the plugin version.
     * @return Key for the PluginSettings implementation.
     */
    public static final String getPluginSettingsKey(final String parameter, final boolean uniqueForVersion) {
        // true selects version 6, which puts the segment in the key. false selects version 1,
        // which yields the key without a segment, the same key any version of 1 or less produces.
        if (uniqueForVersion) {
            return getPluginSettingsKey(parameter, 6);
        } else {
            return getPluginSettingsKey(parameter, 1);
        }
    }

    /**
     * Returns the key to pass to the plugin settings.
     *
     * @param parameter Name of the parameter to configure.
     * @param version Version of the configuration option
     * @return Key for the PluginSettings implementation.
     */
    public static final String getPluginSettingsKey(final String parameter, final int version) {
        // Only versions above 1 add a segment. Version 7 with parameter "x" gives
        // com.priritor.atlasplugins.samlsso:7:x, while 1, 0 or a negative version gives
        // com.priritor.atlasplugins.samlsso:x.
        if (version > 1) {
            return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;
        } else {
            return "com.priritor.atlasplugins.samlsso:" + parameter;
        }
    }

    @Override
    public int getVersion() {
        // Returns the constant rather than the version field, so a deserialized instance reports 6
        // even when its field still holds the default 0.
        return CURRENT_VERSION;
    }

    @Override
    public V7ConfigurationData migrateToNewerModelVersion() {
        // The placeholders are filled only if debug logging is enabled. The target version appears
        // as the literal 7.
        logger.debug("Migrating ConfigurationData from version {} to {}.", CURRENT_VERSION, 7);
        final V7ConfigurationData migratedConfigurationData = new V7ConfigurationData();
        // The target's version field is set to 7 explicitly rather than left at whatever default
        // V7ConfigurationData gives it.
        migratedConfigurationData.version = 7;
        migratedConfigurationData.idpConfigurations = new ArrayList<>();
        // Each IdP entry is converted by its own migrateToNewerModelVersion call and added to the
        // new list above in the original order.
        for(V6IdpConfiguration v6IdpConfiguration : this.idpConfigurations) {
            migratedConfigurationData.idpConfigurations.add(v6IdpConfiguration.migrateToNewerModelVersion());
        }
        migratedConfigurationData.defaultRedirectUrl = this.defaultRedirectUrl;
        migratedConfigurationData.overrideLoginUrl = this.overrideLoginUrl;
        migratedConfigurationData.overrideLoggedOutUrlMethod = this.overrideLoggedOutUrlMethod;
        migratedConfigurationData.preventLoginForm = this.preventLoginForm;
        migratedConfigurationData.logoutUrl = this.logoutUrl;
        migratedConfigurationData.enableUserForLogin = this.enableUserForLogin;
        migratedConfigurationData.idpSelectionMethod = this.idpSelectionMethod;
        migratedConfigurationData.entityId = this.entityId;
        migratedConfigurationData.errorPageTemplate = this.errorPageTemplate;
        migratedConfigurationData.loggedInPageTemplate = this.loggedInPageTemplate;
        migratedConfigurationData.loggedOutPageTemplate = this.loggedOutPageTemplate;
        migratedConfigurationData.idpSelectionPageTemplate = this.idpSelectionPageTemplate;
        migratedConfigurationData.idpByEmailPageTemplate = this.idpByEmailPageTemplate;
        migratedConfigurationData.serviceDeskErrorPageTemplate = this.serviceDeskErrorPageTemplate;
        migratedConfigurationData.redirectServiceDeskLogin = this.redirectServiceDeskLogin;
        migratedConfigurationData.setRememberMeCookie = this.setRememberMeCookie;
        migratedConfigurationData.fetchFromRemoteDirectory = this.fetchFromRemoteDirectory;
        migratedConfigurationData.triggerUpdateOnCrowdDirectories = this.triggerUpdateOnCrowdDirectories;
        migratedConfigurationData.enforceResponseValidityDates = this.enforceResponseValidityDates;
        migratedConfigurationData.enforceResponseIDUniqueness = this.enforceResponseIDUniqueness;
        migratedConfigurationData.includeSigningCertificateInMetadata = this.includeSigningCertificateInMetadata;
        migratedConfigurationData.includeEncryptionCertificateInMetadata = this.includeEncryptionCertificateInMetadata;
        migratedConfigurationData.includeLogoutUrlInMetadata = this.includeLogoutUrlInMetadata;
        migratedConfigurationData.privateKeyPEM = this.privateKeyPEM;
        migratedConfigurationData.certificatePEM = this.certificatePEM;
        migratedConfigurationData.clockSkew = this.clockSkew;
        migratedConfigurationData.skipBaseUrlCheck = this.skipBaseUrlCheck;
        migratedConfigurationData.trackerStorageHours = this.trackerStorageHours;
        migratedConfigurationData.responseIdStorageIntervalInHours = this.responseIdStorageIntervalInHours;
        migratedConfigurationData.trackerCleanupIntervalInMinutes = this.trackerCleanupIntervalInMinutes;
        migratedConfigurationData.nossoEnabled = this.nossoEnabled;
        migratedConfigurationData.commonMetadataUrl = this.commonMetadataUrl;

        // String lists go into fresh ArrayLists, so the migrated object shares no list instance
        // with this one and later edits on either side stay separate.
        migratedConfigurationData.groupsToAddUserTo = new ArrayList<String>();
        migratedConfigurationData.groupsToAddUserTo.addAll(this.groupsToAddUserTo);

        migratedConfigurationData.nonSsoDestinations = new ArrayList<String>();
        migratedConfigurationData.nonSsoDestinations.addAll(this.nonSsoDestinations);

        migratedConfigurationData.nonSsoUserAgents = new ArrayList<String>();
        migratedConfigurationData.nonSsoUserAgents.addAll(this.nonSsoUserAgents);

        migratedConfigurationData.enforceSsoDestinations = new ArrayList<String>();
        migratedConfigurationData.enforceSsoDestinations.addAll(this.enforceSsoDestinations);

        migratedConfigurationData.jiraIssueCollectors = new ArrayList<String>();
        migratedConfigurationData.jiraIssueCollectors.addAll(this.jiraIssueCollectors);

        // The target's list is replaced with a new one instead of appended to. Each
        // EmailDomainIdpId is rebuilt through its constructor that takes an existing item.
        migratedConfigurationData.emailDomainsForIdpSelection = new ArrayList<EmailDomainIdpId>();
        for(EmailDomainIdpId item : this.emailDomainsForIdpSelection) {
            migratedConfigurationData.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }

        // Same pattern as the email domains: a new list, with each HeaderValueIdpId rebuilt from
        // the original item.
        migratedConfigurationData.requestHeadersForIdpSelection = new ArrayList<HeaderValueIdpId>();
        for(HeaderValueIdpId item : this.requestHeadersForIdpSelection) {
            migratedConfigurationData.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // The migrated configuration gets its own MetadataInformationImpl built from this one
        // instead of sharing the reference.
        migratedConfigurationData.metadataInformation = new MetadataInformationImpl(this.metadataInformation);

        // This instance is not modified by migration. Callers use the returned V7 object from here
        // on.
        return migratedConfigurationData;
    }


    @Override
    public MetadataInformation getMetadataInformation() {
        // Returns the stored instance itself, typed as the interface, so changes made through it
        // alter this configuration.
        return metadataInformation;
    }

    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        // Keeps the given reference without copying or checking it. The getter then returns that
        // same object, so the caller and this configuration share it.
        this.metadataInformation = metadataInformation;
    }
}
