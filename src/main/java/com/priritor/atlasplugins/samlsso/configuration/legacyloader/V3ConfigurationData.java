/*
 * Holds the version 3 plugin settings as public fields that JAXB binds to XML and Jackson binds to
 * JSON, with unknown JSON properties ignored. The copy constructor builds an independent copy:
 * each list gets a fresh container, and identity provider entries and metadata are copied through
 * their own copy constructors. migrateToNewerModelVersion turns this object into a
 * V4ConfigurationData. Each V3IdpConfiguration is migrated through its own
 * migrateToNewerModelVersion in this step. The static getPluginSettingsKey overloads build the
 * storage key for a setting name. Version 1 keys are unversioned, and keys for later versions
 * embed the version number.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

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
 * This class contains the properties that make up the version 3 plugin configuration.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V3ConfigurationData implements VersionedConfigurationData {

    @XmlTransient
    public static final int CURRENT_VERSION = 3;
    /**
     * Used only for the debug line written at the start of migration.
     */
    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(V3ConfigurationData.class);
    /**
     * Filled from stored data and copied by the copy constructor. getVersion ignores it and always
     * returns CURRENT_VERSION, so this field and getVersion can differ, for example a freshly
     * constructed object holds 0 here.
     */
    public int version = 0;
    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean preventLoginForm;

    /**
     * Starts at REDIRECT_SSO_ONLY, so stored data that lacks this element keeps that value.
     */
    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;
    public String logoutUrl;
    public boolean enableUserForLogin;
    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;

    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;

    /**
     * In XML the list is nested as a groupsToAddUserTo element holding one groupToAddUserTo
     * element per entry. The four lists below follow the same wrapper-and-item pattern.
     */
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<String>();
    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    public List<String> nonSsoDestinations = new ArrayList<String>();
    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    public List<String> nonSsoUserAgents = new ArrayList<String>();
    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    public List<String> enforceSsoDestinations = new ArrayList<String>();
    @XmlElementWrapper(name = "jiraIssueCollectors")
    @XmlElement(name = "jiraIssueCollector")
    public List<String> jiraIssueCollectors = new ArrayList<String>();

    public boolean redirectServiceDeskLogin;
    public boolean setRememberMeCookie = false;
    public boolean fetchFromRemoteDirectory = false;
    public boolean triggerUpdateOnCrowdDirectories = false;
    /**
     * These flags default to true, so their checks stay on unless stored data turns them off.
     */
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public boolean includeSigningCertificateInMetadata = true;
    public boolean includeEncryptionCertificateInMetadata = false;
    public boolean includeLogoutUrlInMetadata = false;
    public String entityId;
    public String privateKeyPEM;
    public String certificatePEM;
    public int clockSkew = 60;
    public boolean skipBaseUrlCheck = false;

    public int trackerStorageHours = 48;
    public int trackerCleanupIntervalInMinutes = 60;
    public int responseIdStorageIntervalInHours = 48;



    /**
     * Starts as an empty instance, so getMetadataInformation returns a non-null value unless
     * setMetadataInformation was given null.
     */
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();

    public boolean nossoEnabled = true;

    /**
     * Each entry is a full V3IdpConfiguration. Migration converts the entries one by one, in list
     * order.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<V3IdpConfiguration> idpConfigurations = new ArrayList<V3IdpConfiguration>();

    @XmlElementWrapper(name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<HeaderValueIdpId>();
    @XmlElementWrapper(name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<EmailDomainIdpId>();

    public V3ConfigurationData() {
        super();
    }

    /**
     * The caller must pass a config whose lists are all non-null, because addAll and the for-each
     * loops below dereference them. Plain values and strings are assigned directly.
     */
    public V3ConfigurationData(V3ConfigurationData otherConfig) {
        this.version = otherConfig.version;
        this.defaultRedirectUrl = otherConfig.defaultRedirectUrl;
        this.overrideLoginUrl = otherConfig.overrideLoginUrl;
        this.overrideLoggedOutUrlMethod = otherConfig.overrideLoggedOutUrlMethod;
        this.preventLoginForm = otherConfig.preventLoginForm;
        this.logoutUrl = otherConfig.logoutUrl;
        this.enableUserForLogin = otherConfig.enableUserForLogin;
        this.idpSelectionMethod = otherConfig.idpSelectionMethod;
        this.entityId = otherConfig.entityId;

        this.errorPageTemplate = otherConfig.errorPageTemplate;
        this.loggedInPageTemplate = otherConfig.loggedInPageTemplate;
        this.loggedOutPageTemplate = otherConfig.loggedOutPageTemplate;
        this.idpSelectionPageTemplate = otherConfig.idpSelectionPageTemplate;
        this.idpByEmailPageTemplate = otherConfig.idpByEmailPageTemplate;
        this.serviceDeskErrorPageTemplate = otherConfig.serviceDeskErrorPageTemplate;

        this.redirectServiceDeskLogin = otherConfig.redirectServiceDeskLogin;
        this.setRememberMeCookie = otherConfig.setRememberMeCookie;
        this.fetchFromRemoteDirectory = otherConfig.fetchFromRemoteDirectory;
        this.triggerUpdateOnCrowdDirectories = otherConfig.triggerUpdateOnCrowdDirectories;
        this.enforceResponseValidityDates = otherConfig.enforceResponseValidityDates;

        this.enforceResponseIDUniqueness = otherConfig.enforceResponseIDUniqueness;
        this.includeSigningCertificateInMetadata = otherConfig.includeSigningCertificateInMetadata;
        this.includeEncryptionCertificateInMetadata = otherConfig.includeEncryptionCertificateInMetadata;
        this.includeLogoutUrlInMetadata = otherConfig.includeLogoutUrlInMetadata;
        this.privateKeyPEM = otherConfig.privateKeyPEM;
        this.certificatePEM = otherConfig.certificatePEM;
        this.clockSkew = otherConfig.clockSkew;
        this.skipBaseUrlCheck = otherConfig.skipBaseUrlCheck;
        this.trackerStorageHours = otherConfig.trackerStorageHours;
        this.responseIdStorageIntervalInHours = otherConfig.responseIdStorageIntervalInHours;
        this.trackerCleanupIntervalInMinutes = otherConfig.trackerCleanupIntervalInMinutes;
        this.nossoEnabled = otherConfig.nossoEnabled;


        // Each string list gets a new ArrayList, so adding or removing entries in the copy does
        // not affect otherConfig.
        this.groupsToAddUserTo = new ArrayList<String>();
        this.groupsToAddUserTo.addAll(otherConfig.groupsToAddUserTo);
        this.nonSsoDestinations = new ArrayList<String>();
        this.nonSsoDestinations.addAll(otherConfig.nonSsoDestinations);
        this.nonSsoUserAgents = new ArrayList<String>();
        this.nonSsoUserAgents.addAll(otherConfig.nonSsoUserAgents);
        this.enforceSsoDestinations = new ArrayList<String>();
        this.enforceSsoDestinations.addAll(otherConfig.enforceSsoDestinations);
        this.jiraIssueCollectors = new ArrayList<String>();
        this.jiraIssueCollectors.addAll(otherConfig.jiraIssueCollectors);


        // Identity provider entries are rebuilt with the V3IdpConfiguration copy constructor
        // rather than shared.
        this.idpConfigurations = new ArrayList<V3IdpConfiguration>();
        for (V3IdpConfiguration otherIdP : otherConfig.idpConfigurations) {
            this.idpConfigurations.add(new V3IdpConfiguration(otherIdP));
        }
        // Items are appended to the lists this object created at field initialization, so the copy
        // ends with exactly the source's entries.
        for (EmailDomainIdpId item : otherConfig.emailDomainsForIdpSelection) {
            this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }
        for (HeaderValueIdpId item : otherConfig.requestHeadersForIdpSelection) {
            this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // The metadata goes through the MetadataInformationImpl copy constructor instead of being
        // shared with otherConfig.
        this.metadataInformation = new MetadataInformationImpl(otherConfig.metadataInformation);

    }

    /**
     * Build the setting key used to store each settings
     *
     * @param parameter Name of the setting
     * @return the versioned settings key
     */
    final public static String getPluginSettingsKey(String parameter) {
        // Uses CURRENT_VERSION. For example, "entityId" becomes
        // "com.priritor.atlasplugins.samlsso:3:entityId".
        return getPluginSettingsKey(parameter, CURRENT_VERSION);
    }

    /**
     * true selects the CURRENT_VERSION key, and false selects the version 1 form, which has no
     * version segment.
     */
    final public static String getPluginSettingsKey(String parameter, boolean versioned) {
        if (versioned) {
            return getPluginSettingsKey(parameter, CURRENT_VERSION);
        }

        return getPluginSettingsKey(parameter, 1);
    }

    /**
     * Only versions above 1 get a version segment. Version 3 with "clockSkew" gives
     * "com.priritor.atlasplugins.samlsso:3:clockSkew". Versions 1, 0 and negative numbers all give
     * "com.priritor.atlasplugins.samlsso:clockSkew".
     */
    final public static String getPluginSettingsKey(String parameter, int version) {
        String pluginKey = "com.priritor.atlasplugins.samlsso";
        if (version > 1)
            return pluginKey + ":" + version + ":" + parameter;

        return pluginKey + ":" + parameter;
    }

    @Override
    public int getVersion() {
        // Returns the class constant, not the stored version field.
        return CURRENT_VERSION;
    }

    @Override
    public V4ConfigurationData migrateToNewerModelVersion() {
        // With CURRENT_VERSION 3 this logs "Migrating ConfigurationData from version 3 to 4.".
        logger.debug("Migrating ConfigurationData from version " + CURRENT_VERSION + " to " + (CURRENT_VERSION + 1) + ".");
        V4ConfigurationData migratedConfigurationData = new V4ConfigurationData();
        migratedConfigurationData.version = (CURRENT_VERSION + 1);
        migratedConfigurationData.defaultRedirectUrl = defaultRedirectUrl;
        migratedConfigurationData.overrideLoginUrl = overrideLoginUrl;
        migratedConfigurationData.preventLoginForm = preventLoginForm;
        migratedConfigurationData.overrideLoggedOutUrlMethod = overrideLoggedOutUrlMethod;
        migratedConfigurationData.logoutUrl = logoutUrl;
        migratedConfigurationData.enableUserForLogin = enableUserForLogin;
        migratedConfigurationData.idpSelectionMethod = idpSelectionMethod;

        migratedConfigurationData.errorPageTemplate = errorPageTemplate;
        migratedConfigurationData.loggedInPageTemplate = loggedInPageTemplate;
        migratedConfigurationData.loggedOutPageTemplate = loggedOutPageTemplate;
        migratedConfigurationData.idpSelectionPageTemplate = idpSelectionPageTemplate;
        migratedConfigurationData.idpByEmailPageTemplate = idpByEmailPageTemplate;
        migratedConfigurationData.serviceDeskErrorPageTemplate = serviceDeskErrorPageTemplate;

        // These lists are handed over by reference, so after migration the V3 and V4 objects share
        // the same list instances.
        migratedConfigurationData.groupsToAddUserTo = this.groupsToAddUserTo;
        migratedConfigurationData.nonSsoDestinations = this.nonSsoDestinations;
        migratedConfigurationData.nonSsoUserAgents = this.nonSsoUserAgents;
        migratedConfigurationData.enforceSsoDestinations = this.enforceSsoDestinations;
        migratedConfigurationData.jiraIssueCollectors = this.jiraIssueCollectors;


        migratedConfigurationData.redirectServiceDeskLogin = redirectServiceDeskLogin;
        migratedConfigurationData.setRememberMeCookie = setRememberMeCookie;
        migratedConfigurationData.fetchFromRemoteDirectory = fetchFromRemoteDirectory;
        migratedConfigurationData.enforceResponseValidityDates = enforceResponseValidityDates;
        migratedConfigurationData.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
        migratedConfigurationData.includeSigningCertificateInMetadata = includeSigningCertificateInMetadata;
        migratedConfigurationData.includeEncryptionCertificateInMetadata = includeEncryptionCertificateInMetadata;
        // The migrated entity ID is always null, whatever this object holds.
        migratedConfigurationData.entityId = null;
        migratedConfigurationData.privateKeyPEM = privateKeyPEM;
        migratedConfigurationData.certificatePEM = certificatePEM;
        migratedConfigurationData.clockSkew = clockSkew;
        migratedConfigurationData.skipBaseUrlCheck = skipBaseUrlCheck;

        // These two values are set to 48 and 60 directly, not copied from this object's fields.
        migratedConfigurationData.trackerStorageHours = 48;
        migratedConfigurationData.trackerCleanupIntervalInMinutes = 60;

        // The same MetadataInformationImpl instance is passed on, not a copy.
        migratedConfigurationData.metadataInformation = metadataInformation;


        //idp configurations
        for (V3IdpConfiguration v3 : idpConfigurations) {
            // Each identity provider is converted by its own migration and appended to the V4 list
            // in the same order.
            migratedConfigurationData.idpConfigurations.add(v3.migrateToNewerModelVersion());
        }

        return migratedConfigurationData;
    }

    @Override
    public MetadataInformation getMetadataInformation() {
        return metadataInformation;
    }

    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        // Replaces the instance outright. A null argument is stored as null.
        this.metadataInformation = metadataInformation;
    }
}
