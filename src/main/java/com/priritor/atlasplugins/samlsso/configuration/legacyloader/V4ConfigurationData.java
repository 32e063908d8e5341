/*
 * Holds the version 4 settings model as a plain bean whose public fields JAXB (field access) and
 * Jackson read and write directly, and steps it forward to the version 5 model. The copy
 * constructor builds an independent duplicate: scalars and strings are assigned, while lists and
 * the nested IdP, email-domain, header and metadata objects are rebuilt so nothing mutable is
 * shared. migrateToNewerModelVersion copies each setting into a new V5ConfigurationData and asks
 * each V4IdpConfiguration to migrate itself, so a loader can move older data up one version at a
 * time. Static helpers build settings-storage keys whose form depends on a version number.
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

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V4ConfigurationData implements VersionedConfigurationData {
	/**
	 * The model version this class stands for; getVersion and the one-argument key helpers use it,
	 * not the version field.
	 */
	@XmlTransient
	public static final int CURRENT_VERSION = 4;

	@XmlTransient
	private static final Logger logger = LoggerFactory.getLogger(V4ConfigurationData.class);

	/**
	 * Starts at 0 and changes only through deserialization or the copy constructor; getVersion
	 * ignores it, and migration writes 5 into the new object instead of carrying it over.
	 */
	public int version = 0;

	public String defaultRedirectUrl;
	public boolean overrideLoginUrl;
	public boolean preventLoginForm;

	/**
	 * Both JAXB and Jackson create the object through the no-arg constructor and then set only the
	 * values present, so field initializers like this one act as defaults for stored data that
	 * omits them.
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
	 * The copy constructor and migration call addAll on these lists, so they must not be null; the
	 * initializers keep them empty when stored data leaves them out.
	 */
	@XmlElementWrapper(name = "groupsToAddUserTo")
	@XmlElement(name = "groupToAddUserTo")
	public List<String> groupsToAddUserTo = new ArrayList<>();

	@XmlElementWrapper(name = "nonSsoDestinations")
	@XmlElement(name = "nonSsoDestination")
	public List<String> nonSsoDestinations = new ArrayList<>();

	@XmlElementWrapper(name = "nonSsoUserAgents")
	@XmlElement(name = "nonSsoUserAgent")
	public List<String> nonSsoUserAgents = new ArrayList<>();

	@XmlElementWrapper(name = "enforceSsoDestinations")
	@XmlElement(name = "enforceSsoDestination")
	public List<String> enforceSsoDestinations = new ArrayList<>();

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

	public String entityId;

	public String privateKeyPEM;
	public String certificatePEM;

	public int clockSkew = 60;
	public boolean skipBaseUrlCheck = false;

	public int trackerStorageHours = 48;
	public int trackerCleanupIntervalInMinutes = 60;
	public int responseIdStorageIntervalInHours = 48;

	/**
	 * Starts as an empty instance; the copy constructor and migration each wrap it in a new
	 * MetadataInformationImpl, so it must be non-null by then.
	 */
	public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();

	public boolean nossoEnabled = true;

	/**
	 * Each entry is copied through the V4IdpConfiguration copy constructor or migrated through its
	 * own migrateToNewerModelVersion, never shared.
	 */
	@XmlElementWrapper(name = "idpConfigurations")
	@XmlElement(name = "idpConfiguration")
	public List<V4IdpConfiguration> idpConfigurations = new ArrayList<>();

	@XmlElementWrapper(name = "requestHeadersForIdpSelection")
	@XmlElement(name = "requestHeaderForIdpSelection")
	public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();

	@XmlElementWrapper(name = "emailDomainsForIdpSelection")
	@XmlElement(name = "emailDomainForIdpSelection")
	public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();

	public String commonMetadataUrl = null;

	/**
	 * Needed by JAXB and Jackson to instantiate the bean before filling in fields.
	 */
	public V4ConfigurationData() {
	}

	/**
	 * Duplicates config so changing the copy's lists or nested objects leaves the source
	 * untouched; strings and enum values are shared because they are immutable. A null config
	 * fails with a NullPointerException on the first field read.
	 */
	public V4ConfigurationData(V4ConfigurationData config) {

		this.version = config.version;

		this.defaultRedirectUrl = config.defaultRedirectUrl;
		this.overrideLoginUrl = config.overrideLoginUrl;
		this.overrideLoggedOutUrlMethod = config.overrideLoggedOutUrlMethod;
		this.preventLoginForm = config.preventLoginForm;

		this.logoutUrl = config.logoutUrl;
		this.enableUserForLogin = config.enableUserForLogin;

		this.idpSelectionMethod = config.idpSelectionMethod;

		this.entityId = config.entityId;

		this.errorPageTemplate = config.errorPageTemplate;
		this.loggedInPageTemplate = config.loggedInPageTemplate;
		this.loggedOutPageTemplate = config.loggedOutPageTemplate;
		this.idpSelectionPageTemplate = config.idpSelectionPageTemplate;
		this.idpByEmailPageTemplate = config.idpByEmailPageTemplate;
		this.serviceDeskErrorPageTemplate = config.serviceDeskErrorPageTemplate;

		this.redirectServiceDeskLogin = config.redirectServiceDeskLogin;

		this.setRememberMeCookie = config.setRememberMeCookie;

		this.fetchFromRemoteDirectory = config.fetchFromRemoteDirectory;
		this.triggerUpdateOnCrowdDirectories = config.triggerUpdateOnCrowdDirectories;

		this.enforceResponseValidityDates = config.enforceResponseValidityDates;
		this.enforceResponseIDUniqueness = config.enforceResponseIDUniqueness;

		this.includeSigningCertificateInMetadata = config.includeSigningCertificateInMetadata;
		this.includeEncryptionCertificateInMetadata = config.includeEncryptionCertificateInMetadata;
		this.includeLogoutUrlInMetadata = config.includeLogoutUrlInMetadata;

		this.privateKeyPEM = config.privateKeyPEM;
		this.certificatePEM = config.certificatePEM;

		this.clockSkew = config.clockSkew;
		this.skipBaseUrlCheck = config.skipBaseUrlCheck;

		this.trackerStorageHours = config.trackerStorageHours;
		this.responseIdStorageIntervalInHours = config.responseIdStorageIntervalInHours;
		this.trackerCleanupIntervalInMinutes = config.trackerCleanupIntervalInMinutes;

		this.nossoEnabled = config.nossoEnabled;

		commonMetadataUrl = config.commonMetadataUrl;

		// New lists are created before addAll so the copy never holds the source's list objects.
		this.groupsToAddUserTo = new ArrayList<>();
		this.groupsToAddUserTo.addAll(config.groupsToAddUserTo);

		this.nonSsoDestinations = new ArrayList<>();
		this.nonSsoDestinations.addAll(config.nonSsoDestinations);

		this.nonSsoUserAgents = new ArrayList<>();
		this.nonSsoUserAgents.addAll(config.nonSsoUserAgents);

		this.enforceSsoDestinations = new ArrayList<>();
		this.enforceSsoDestinations.addAll(config.enforceSsoDestinations);

		this.jiraIssueCollectors = new ArrayList<>();
		this.jiraIssueCollectors.addAll(config.jiraIssueCollectors);

		this.idpConfigurations = new ArrayList<>();
		// Order is kept: the copy's IdP list holds one new V4IdpConfiguration per source entry at
		// the same position.
		for (V4IdpConfiguration otherIdP : config.idpConfigurations) {
			this.idpConfigurations.add(new V4IdpConfiguration(otherIdP));
		}

		// These two lists are appended to rather than replaced; the field initializers have
		// already given this instance its own empty lists before the constructor body runs, so no
		// sharing occurs.
		for (EmailDomainIdpId item : config.emailDomainsForIdpSelection)
			this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));

		for (HeaderValueIdpId item : config.requestHeadersForIdpSelection)
			this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));

		this.metadataInformation = new MetadataInformationImpl(config.metadataInformation);
	}

	/**
	 * Builds a key for the current version, so parameter "entityId" gives
	 * "com.priritor.atlasplugins.samlsso:4:entityId".
	 */
	public static final String getPluginSettingsKey(String parameter) {
		return getPluginSettingsKey(parameter, CURRENT_VERSION);
	}

	/**
	 * When versioned is false, version 1 is used, which selects the form without a version number.
	 */
	public static final String getPluginSettingsKey(String parameter, boolean versioned) {
		return versioned ? getPluginSettingsKey(parameter, CURRENT_VERSION) : getPluginSettingsKey(parameter, 1);
	}

	/**
	 * Any version above 1 is placed between the prefix and the parameter, e.g. version 3 and "x"
	 * give "com.priritor.atlasplugins.samlsso:3:x"; versions 1, 0 or negative all give
	 * "com.priritor.atlasplugins.samlsso:x".
	 */
	public static final String getPluginSettingsKey(String parameter, int version) {
		return version > 1 ? "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter
				: "com.priritor.atlasplugins.samlsso:" + parameter;
	}

	@Override
	public int getVersion() {
		// Returns the class constant, so a stored version field that disagrees has no effect here.
		return CURRENT_VERSION;
	}

	@Override
	public V5ConfigurationData migrateToNewerModelVersion() {
		logger.debug("Migrating ConfigurationData from version {} to {}.", CURRENT_VERSION, (CURRENT_VERSION + 1));

		V5ConfigurationData migratedConfigurationData = new V5ConfigurationData();

		// Set explicitly because the new object's version field is not derived from anything
		// copied below.
		migratedConfigurationData.version = 5;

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

		// Every list is freshly allocated so the migrated object and this one share no mutable
		// list.
		migratedConfigurationData.groupsToAddUserTo = new ArrayList<>();
		migratedConfigurationData.groupsToAddUserTo.addAll(this.groupsToAddUserTo);

		migratedConfigurationData.nonSsoDestinations = new ArrayList<>();
		migratedConfigurationData.nonSsoDestinations.addAll(this.nonSsoDestinations);

		migratedConfigurationData.nonSsoUserAgents = new ArrayList<>();
		migratedConfigurationData.nonSsoUserAgents.addAll(this.nonSsoUserAgents);

		migratedConfigurationData.enforceSsoDestinations = new ArrayList<>();
		migratedConfigurationData.enforceSsoDestinations.addAll(this.enforceSsoDestinations);

		migratedConfigurationData.jiraIssueCollectors = new ArrayList<>();
		migratedConfigurationData.jiraIssueCollectors.addAll(this.jiraIssueCollectors);

		migratedConfigurationData.idpConfigurations = new ArrayList<>();
		// IdPs are migrated one by one in order, each through its own version step, so the
		// resulting list has the same length and order as idpConfigurations.
		for (V4IdpConfiguration v4IdpConfiguration : this.idpConfigurations) {
			migratedConfigurationData.idpConfigurations.add(v4IdpConfiguration.migrateToNewerModelVersion());
		}

		// Email-domain and header entries have no version step of their own and are duplicated
		// through their copy constructors instead.
		migratedConfigurationData.emailDomainsForIdpSelection = new ArrayList<>();
		for (EmailDomainIdpId item : this.emailDomainsForIdpSelection)
			migratedConfigurationData.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));

		migratedConfigurationData.requestHeadersForIdpSelection = new ArrayList<>();
		for (HeaderValueIdpId item : this.requestHeadersForIdpSelection)
			migratedConfigurationData.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));

		// The metadata is copied rather than handed over, so later edits to either object's
		// metadata do not affect the other.
		migratedConfigurationData.metadataInformation = new MetadataInformationImpl(this.metadataInformation);

		return migratedConfigurationData;
	}

	@Override
	public MetadataInformation getMetadataInformation() {
		// Returns the held instance itself, not a copy; changes made through it change this
		// object.
		return this.metadataInformation;
	}

	@Override
	public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
		// Stores the given instance as is; passing null leaves the field null, which the copy
		// constructor and migration then pass to the MetadataInformationImpl copy constructor.
		this.metadataInformation = metadataInformation;
	}
}
