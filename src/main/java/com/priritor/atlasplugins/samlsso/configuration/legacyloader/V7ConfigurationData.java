/*
 * Holds the global settings of configuration version 7, including its list of identity provider
 * configurations. The fields are bound one by one for XML, and when reading JSON any unknown keys
 * are skipped. The static getPluginSettingsKey overloads build the storage key for a settings
 * parameter, optionally tagged with a version number, so the data for each version can sit under
 * its own key. The copy constructor builds an instance whose lists and nested entries are new
 * objects. migrateToNewerModelVersion returns null, since 7 is the newest model defined here.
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
 * Legacy Model for version 7
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V7ConfigurationData implements VersionedConfigurationData {

    /**
     * The version that getVersion reports, and the number getPluginSettingsKey puts in the key
     * when a versioned key is requested.
     */
    @XmlTransient
    public final static int CURRENT_VERSION = 7;

    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(V7ConfigurationData.class);

    /**
     * Defaults to 0 and is copied by the copy constructor, but getVersion ignores it and always
     * reports CURRENT_VERSION.
     */
    public int version = 0;
    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean preventLoginForm;
    /**
     * When stored data leaves these out, logged-out handling defaults to REDIRECT_SSO_ONLY and
     * identity provider selection defaults to FIRST.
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
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<>();
    /**
     * Marked Nonnull here and on the next two lists; the copy constructor depends on it, because
     * addAll with a null source list throws a NullPointerException.
     */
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
    @XmlElementWrapper(name = "jiraIssueCollectors")
    @XmlElement(name = "jiraIssueCollector")
    public List<String> jiraIssueCollectors = new ArrayList<>();
    public boolean redirectServiceDeskLogin;
    public boolean setRememberMeCookie = false;
    public boolean fetchFromRemoteDirectory = true;
    public boolean triggerUpdateOnCrowdDirectories = false;
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public boolean includeSigningCertificateInMetadata = true;
    public boolean includeEncryptionCertificateInMetadata = false;
    public boolean includeLogoutUrlInMetadata = false;
    public boolean blockPasswordAuthentication = false;
    public String entityId;
    public String privateKeyPEM;
    public String certificatePEM;
    public int clockSkew = 60;
    public boolean skipBaseUrlCheck = false;
    public int trackerStorageHours = 48;
    public int trackerCleanupIntervalInMinutes = 60;
    public int responseIdStorageIntervalInHours = 48;
    /**
     * Starts as an empty MetadataInformationImpl, so getMetadataInformation returns a non-null
     * value on a fresh instance; setMetadataInformation can replace it with any value, including
     * null.
     */
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();
    public boolean nossoEnabled = true;
    /**
     * Each entry is a V7IdpConfiguration; the copy constructor rebuilds every entry through that
     * class's copy constructor, so the copy owns separate entries.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<V7IdpConfiguration> idpConfigurations = new ArrayList<>();
    @XmlElementWrapper(name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();
    @XmlElementWrapper(name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();
    @XmlElementWrapper(name = "allowedNotificationEmailAddresses")
    @XmlElement(name = "allowedNotificationEmailAddress")
    public List<String> allowedNotificationEmailAddresses = new ArrayList<>();
    public String commonMetadataUrl = null;

    /**
     * This method returns the correct key for the persisted settings based on the version of the configversion.
     * We included the version of the configuration data in the key so that in case of an upgrade we can
     * load the old version, migrate it and save the new version.
     * Because of that it is also important to include the version of the confideversion explicitly so
     * that we have access to all versions. To get access to the latest key, use the first unparameterized
     * method.
     *
     * @return A unique key in this plugin, for the current version of the data.
     */
    public static final String getPluginSettingsKey(String parameter) {
        // Always builds the versioned form with CURRENT_VERSION 7, so the parameter config becomes
        // com.priritor.atlasplugins.samlsso:7:config.
        return getPluginSettingsKey(parameter, V7ConfigurationData.CURRENT_VERSION);
    }

    /**
     * A false flag asks for the unversioned key, built by passing version 1, which is the highest
     * number that still yields a key without a version segment; true gives the same result as the
     * one-argument overload.
     */
    public static final String getPluginSettingsKey(String parameter, boolean versioned) {
        if (!versioned) {
            return getPluginSettingsKey(parameter, 1);
        } else {
            return getPluginSettingsKey(parameter, V7ConfigurationData.CURRENT_VERSION);
        }
    }

    /**
     * Any version above 1 goes between the prefix and the parameter, so version 7 with parameter
     * config gives com.priritor.atlasplugins.samlsso:7:config. Version 1, 0 or a negative number
     * gives com.priritor.atlasplugins.samlsso:config. A null parameter is appended as the text
     * null by string concatenation.
     */
    public static final String getPluginSettingsKey(String parameter, int version) {
        if (version > 1) {
            return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;
        } else {
            return "com.priritor.atlasplugins.samlsso:" + parameter;
        }
    }

    /**
     * Leaves every field at its declared default, giving XML and JSON binding an empty instance to
     * fill in.
     */
    public V7ConfigurationData() {
    }

    /**
     * Copies other field by field. Each list of strings is rebuilt as a new ArrayList, and the
     * identity provider, email domain and header entries are each rebuilt through their own copy
     * constructors, so changing the copy's lists does not touch other's. other must be non-null,
     * and so must its lists, because addAll and the for-each loops throw on null.
     */
    public V7ConfigurationData(V7ConfigurationData other) {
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
        this.blockPasswordAuthentication = other.blockPasswordAuthentication;
        this.groupsToAddUserTo = new ArrayList<>();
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
        this.idpConfigurations = new ArrayList<>();
        for (V7IdpConfiguration otherIdP : other.idpConfigurations) {
            this.idpConfigurations.add(new V7IdpConfiguration(otherIdP));
        }
        // These two lists are appended to rather than replaced, so they start from the empty lists
        // created by this instance's field initializers.
        for (EmailDomainIdpId item : other.emailDomainsForIdpSelection) {
            this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }
        for (HeaderValueIdpId item : other.requestHeadersForIdpSelection) {
            this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }
        // The metadata information is built as a new MetadataInformationImpl from other's, rather
        // than being shared with other.
        this.metadataInformation = new MetadataInformationImpl(other.metadataInformation);
    }

    /**
     * Returns the constant 7, not the version field, so an instance reports version 7 even when
     * its stored version field is 0.
     */
    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Returns null instead of a newer model, because no model above version 7 is defined here; the
     * debug line records that no migration happened, and code that steps through migrations has to
     * stop when it gets null.
     */
    @Override
    public V7ConfigurationData migrateToNewerModelVersion() {
        logger.debug("This is the latest version, not migrating.");
        return null;
    }

    @Override
    public MetadataInformation getMetadataInformation() {
        return metadataInformation;
    }

    /**
     * Accepts only the concrete MetadataInformationImpl, matching the field's type, while the
     * getter hands the same object out as the MetadataInformation interface.
     */
    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        this.metadataInformation = metadataInformation;
    }
}
