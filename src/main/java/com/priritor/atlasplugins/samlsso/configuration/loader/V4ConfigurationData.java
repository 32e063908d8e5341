/*
 * Holds the version-4 shape of the plugin's settings as a flat bean of public fields, mapped to
 * XML by JAXB field access and to JSON by Jackson. A copy constructor builds an independent
 * duplicate, rebuilding every list and creating new element and metadata objects.
 * migrateToNewerModelVersion produces a V5ConfigurationData field by field, sending each IdP entry
 * through its own migration while the other list elements are rebuilt through copy constructors.
 * The static getPluginSettingsKey overloads build settings-store keys, adding a version segment
 * only for versions above 1.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.util.ArrayList;
import java.util.List;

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
 * With FIELD access the public fields and their initializers define the XML layout; Jackson skips
 * JSON properties that have no matching field and, with ALWAYS inclusion, writes null fields as
 * well.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class V4ConfigurationData implements VersionedConfigurationData {
	/**
	 * The model version this class represents; getVersion returns it, key building defaults to it,
	 * and migration targets it plus one (4 + 1 = 5).
	 */
	@XmlTransient
	public static final int CURRENT_VERSION = 4;
	
	@XmlTransient
	private static final Logger logger = LoggerFactory.getLogger(V4ConfigurationData.class);
	
	/**
	 * Starts at 0 and is never read by getVersion; the copy constructor carries it over unchanged,
	 * while migration writes 5 into the new object instead.
	 */
	public int version = 0;

	public String defaultRedirectUrl;

	public boolean overrideLoginUrl;
	public boolean preventLoginForm;
	/**
	 * Field initializers such as this one survive when the input has no matching element or
	 * property, because both mappers start from the no-arg constructor.
	 */
	public PluginConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = PluginConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;
	public String logoutUrl;
	public boolean enableUserForLogin;
	
	/**
	 * Defaults to FIRST when the stored data does not name a selection method.
	 */
	public PluginConfiguration.IdpSelectionMethod idpSelectionMethod = PluginConfiguration.IdpSelectionMethod.FIRST;

	public String errorPageTemplate;
	public String loggedInPageTemplate;
	public String loggedOutPageTemplate;
	public String idpSelectionPageTemplate;
	public String idpByEmailPageTemplate;
	public String serviceDeskErrorPageTemplate;
	
	/**
	 * Serialized as a wrapper element holding one child per entry, e.g. two groups give a
	 * groupsToAddUserTo element with two groupToAddUserTo children; the next four lists follow the
	 * same pattern.
	 */
	@XmlElementWrapper(name= "groupsToAddUserTo")
	@XmlElement(name= "groupToAddUserTo")
	public List<String> groupsToAddUserTo = new ArrayList<String>();
	
	@XmlElementWrapper(name= "nonSsoDestinations")
	@XmlElement(name= "nonSsoDestination")
	public List<String> nonSsoDestinations = new ArrayList<String>();
	
	@XmlElementWrapper(name= "nonSsoUserAgents")
	@XmlElement(name= "nonSsoUserAgent")
	public List<String> nonSsoUserAgents = new ArrayList<String>();
	
	@XmlElementWrapper(name= "enforceSsoDestinations")
	@XmlElement(name= "enforceSsoDestination")
	public List<String> enforceSsoDestinations = new ArrayList<String>();
	
	@XmlElementWrapper(name = "jiraIssueCollectors")
	@XmlElement(name = "jiraIssueCollector")
	public List<String> jiraIssueCollectors = new ArrayList<String>();
	
	public boolean redirectServiceDeskLogin;
	/**
	 * These booleans and numbers keep their initializer values unless the stored data supplies
	 * them, e.g. trackerStorageHours 48 and trackerCleanupIntervalInMinutes 60.
	 */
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
	 * Initialized to a fresh object so a newly built configuration has metadata to hand out;
	 * setMetadataInformation can later replace it, including with null.
	 */
	public MetadataInformation metadataInformation = new MetadataInformation();
	public boolean nossoEnabled = true;
	
	/**
	 * Element type is V4IdpConfiguration, which migration turns into the newer IdP model one entry
	 * at a time.
	 */
	@XmlElementWrapper(name = "idpConfigurations")
	@XmlElement(name = "idpConfiguration")
	public List<V4IdpConfiguration> idpConfigurations = new ArrayList<V4IdpConfiguration>();
	
	@XmlElementWrapper(name = "requestHeadersForIdpSelection")
	@XmlElement(name = "requestHeaderForIdpSelection")
	public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<HeaderValueIdpId>();

	@XmlElementWrapper(name = "emailDomainsForIdpSelection")
	@XmlElement(name = "emailDomainForIdpSelection")
	public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<EmailDomainIdpId>();

	/**
	 * Stays null unless set; copied as-is by both the copy constructor and migration.
	 */
	public String commonMetadataUrl = null;

	
	/**
	 * Needed by JAXB and Jackson to instantiate the object before filling fields; leaves all
	 * initializer defaults in place.
	 */
	public V4ConfigurationData() {

	}

	/**
	 * The argument must be non-null, and so must its list fields, since each is iterated or passed
	 * to addAll. Scalars and strings are copied by value or reference, which is enough for
	 * immutable strings and enums.
	 */
	public V4ConfigurationData(V4ConfigurationData otherConfiguration) {
		super();
		this.version = otherConfiguration.version;
		this.defaultRedirectUrl = otherConfiguration.defaultRedirectUrl;
		
		this.overrideLoginUrl = otherConfiguration.overrideLoginUrl;
		this.overrideLoggedOutUrlMethod = otherConfiguration.overrideLoggedOutUrlMethod;
		this.preventLoginForm = otherConfiguration.preventLoginForm;
		this.logoutUrl = otherConfiguration.logoutUrl;
		this.enableUserForLogin = otherConfiguration.enableUserForLogin;
		
		this.idpSelectionMethod = otherConfiguration.idpSelectionMethod;
		
		this.entityId = otherConfiguration.entityId;
		this.errorPageTemplate = otherConfiguration.errorPageTemplate;
		this.loggedInPageTemplate = otherConfiguration.loggedInPageTemplate;
		this.loggedOutPageTemplate = otherConfiguration.loggedOutPageTemplate;
		this.idpSelectionPageTemplate = otherConfiguration.idpSelectionPageTemplate;
		this.idpByEmailPageTemplate = otherConfiguration.idpByEmailPageTemplate;
		this.serviceDeskErrorPageTemplate = otherConfiguration.serviceDeskErrorPageTemplate;
		
		this.redirectServiceDeskLogin = otherConfiguration.redirectServiceDeskLogin;
		this.setRememberMeCookie = otherConfiguration.setRememberMeCookie;
		this.fetchFromRemoteDirectory = otherConfiguration.fetchFromRemoteDirectory;
		this.triggerUpdateOnCrowdDirectories = otherConfiguration.triggerUpdateOnCrowdDirectories;
		this.enforceResponseValidityDates = otherConfiguration.enforceResponseValidityDates;
		this.enforceResponseIDUniqueness = otherConfiguration.enforceResponseIDUniqueness;
		this.includeSigningCertificateInMetadata = otherConfiguration.includeSigningCertificateInMetadata;
		this.includeEncryptionCertificateInMetadata = otherConfiguration.includeEncryptionCertificateInMetadata;
		this.includeLogoutUrlInMetadata = otherConfiguration.includeLogoutUrlInMetadata;
		this.privateKeyPEM = otherConfiguration.privateKeyPEM;
		this.certificatePEM = otherConfiguration.certificatePEM;
		this.clockSkew = otherConfiguration.clockSkew;
		this.skipBaseUrlCheck = otherConfiguration.skipBaseUrlCheck;
		this.trackerStorageHours = otherConfiguration.trackerStorageHours;
		this.responseIdStorageIntervalInHours = otherConfiguration.responseIdStorageIntervalInHours;
		this.trackerCleanupIntervalInMinutes = otherConfiguration.trackerCleanupIntervalInMinutes;
		this.nossoEnabled = otherConfiguration.nossoEnabled;
		
		this.commonMetadataUrl = otherConfiguration.commonMetadataUrl;

		// String lists are rebuilt so that adding or removing entries on the copy does not change
		// the source list.
		this.groupsToAddUserTo = new ArrayList<String>();
		groupsToAddUserTo.addAll(otherConfiguration.groupsToAddUserTo);
		
		this.nonSsoDestinations = new ArrayList<String>();
		nonSsoDestinations.addAll(otherConfiguration.nonSsoDestinations);
		
		this.nonSsoUserAgents = new ArrayList<String>();
		nonSsoUserAgents.addAll(otherConfiguration.nonSsoUserAgents);
		
		this.enforceSsoDestinations = new ArrayList<String>();
		enforceSsoDestinations.addAll(otherConfiguration.enforceSsoDestinations);

		this.jiraIssueCollectors = new ArrayList<String>();
		jiraIssueCollectors.addAll(otherConfiguration.jiraIssueCollectors);

		// Each IdP entry is duplicated through its copy constructor rather than shared, so editing
		// one copy's IdP settings leaves the other untouched.
		this.idpConfigurations = new ArrayList<>();
		for(V4IdpConfiguration otherIdP: otherConfiguration.idpConfigurations) {
			this.idpConfigurations.add(new V4IdpConfiguration(otherIdP));
		}
		// These two lists are not reassigned; entries are appended to the empty lists created by
		// the field initializers, which gives the same result as a fresh list.
		for(EmailDomainIdpId item: otherConfiguration.emailDomainsForIdpSelection) {
			this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
		}
		for(HeaderValueIdpId item: otherConfiguration.requestHeadersForIdpSelection) {
			this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
		}
		
		// A new MetadataInformation is built from the source's instance instead of sharing the
		// reference.
		this.metadataInformation = new MetadataInformation(otherConfiguration.metadataInformation);
	}
	
	/**
	 * Uses the current version, e.g. parameter "x" gives "com.priritor.atlasplugins.samlsso:4:x".
	 */
	public static final String getPluginSettingsKey(String parameter) {
		return getPluginSettingsKey(parameter, CURRENT_VERSION);
	}
	
	/**
	 * false maps to version 1, which produces the unversioned form, e.g. "x" gives
	 * "com.priritor.atlasplugins.samlsso:x".
	 */
	public static final String getPluginSettingsKey(String parameter, boolean versioned) {
		if (versioned==true) {
			return getPluginSettingsKey(parameter, CURRENT_VERSION);
		} else {
			return getPluginSettingsKey(parameter, 1);
		}
	}
	
	/**
	 * Only versions above 1 get a version segment: version 3 with "config" gives
	 * "com.priritor.atlasplugins.samlsso:3:config", while 1, 0 or a negative number all give the
	 * bare prefix plus parameter.
	 */
	public static final String getPluginSettingsKey(String parameter, int version) {
		if (version>1) {
			return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;			
		} else {
			return "com.priritor.atlasplugins.samlsso:" + parameter;
		}
	}

	/**
	 * Reports the class constant, not the version field, so an instance whose field still holds 0
	 * still answers 4.
	 */
	@Override
	public int getVersion() {
		return CURRENT_VERSION;
	}
	
	@Override
	public V5ConfigurationData migrateToNewerModelVersion() {
		logger.debug("Migrating ConfigurationData from version {} to {}.", CURRENT_VERSION, CURRENT_VERSION + 1);
		V5ConfigurationData migratedConfigurationData = new V5ConfigurationData();
		// Set explicitly to 4 + 1 = 5 so the result records the model it now belongs to.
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
		
		migratedConfigurationData.groupsToAddUserTo = new ArrayList<String>();
		migratedConfigurationData.groupsToAddUserTo.addAll(groupsToAddUserTo);
		
		migratedConfigurationData.nonSsoDestinations = new ArrayList<String>();
		migratedConfigurationData.nonSsoDestinations.addAll(nonSsoDestinations);
		
		migratedConfigurationData.nonSsoUserAgents = new ArrayList<String>();
		migratedConfigurationData.nonSsoUserAgents.addAll(nonSsoUserAgents);
		
		migratedConfigurationData.enforceSsoDestinations = new ArrayList<String>();
		migratedConfigurationData.enforceSsoDestinations.addAll(enforceSsoDestinations);
		
		migratedConfigurationData.jiraIssueCollectors = new ArrayList<String>();
		migratedConfigurationData.jiraIssueCollectors.addAll(jiraIssueCollectors);
		
		// The element type changes here: each V4IdpConfiguration is converted by its own
		// migrateToNewerModelVersion, so IdP-level changes between versions live in that method.
		migratedConfigurationData.idpConfigurations = new ArrayList<>();
		for (V4IdpConfiguration v4IdpConfiguration : idpConfigurations) {
			migratedConfigurationData.idpConfigurations.add(v4IdpConfiguration.migrateToNewerModelVersion());
		}
		// Unlike the copy constructor, these lists are replaced with new ones before filling, so
		// whatever V5's initializers created is discarded.
		migratedConfigurationData.emailDomainsForIdpSelection = new ArrayList<>();
		for(EmailDomainIdpId item: emailDomainsForIdpSelection) {
			migratedConfigurationData.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
		}
		migratedConfigurationData.requestHeadersForIdpSelection = new ArrayList<>();
		for(HeaderValueIdpId item: requestHeadersForIdpSelection) {
			migratedConfigurationData.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
		}
		
		// A new MetadataInformation built from this one, so the migrated object does not hold the
		// same instance as this object.
		migratedConfigurationData.metadataInformation = new MetadataInformation(metadataInformation);
		
		return migratedConfigurationData;
	}

	@Override
	public MetadataInformation getMetadataInformation() {
		return metadataInformation;
	}

	@Override
	public void setMetadataInformation(MetadataInformation newMetadataInformation) {
		this.metadataInformation = newMetadataInformation;
	}

}
