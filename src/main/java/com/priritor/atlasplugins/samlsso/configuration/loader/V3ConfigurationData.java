/*
 * Holds the version-3 plugin settings as a flat bean that JAXB and Jackson bind field by field,
 * together with the version-3 IdP entries it owns. The copy constructor builds an independent
 * copy. getPluginSettingsKey builds the storage keys under which settings are filed.
 * migrateToNewerModelVersion produces the version-4 form and converts each IdP entry through
 * V3IdpConfiguration in list order. Field initializers supply the defaults that apply when a
 * stored document leaves a field out.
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
 * With field access, every non-static field without XmlTransient is mapped, public or not. Unknown
 * JSON properties are skipped on read, and Inclusion.ALWAYS writes null fields too instead of
 * omitting them.
 */
@XmlRootElement()
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)

public class V3ConfigurationData implements VersionedConfigurationData
{	
	/**
	 * The model version this class represents. getVersion and the versioned settings key both use
	 * it, whatever the version field holds.
	 */
	@XmlTransient
	public static final int CURRENT_VERSION=3;
	
	@XmlTransient
	private static final Logger logger = LoggerFactory.getLogger(V3ConfigurationData.class);
	/**
	 * Serialized marker that starts at 0 for a fresh instance. getVersion ignores it and returns
	 * CURRENT_VERSION, while migration writes 4 into the V4 counterpart.
	 */
	public int version=0;
	
	public String defaultRedirectUrl;
	public boolean overrideLoginUrl;
	public boolean preventLoginForm;
	/**
	 * This default and the ones below apply whenever a stored document omits the field, because
	 * the object is first built through the no-argument constructor and only the fields present
	 * are then overwritten.
	 */
	public PluginConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = PluginConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;
	public String logoutUrl;
	public boolean enableUserForLogin;
	
	public PluginConfiguration.IdpSelectionMethod idpSelectionMethod = PluginConfiguration.IdpSelectionMethod.FIRST;
	
	public String errorPageTemplate;
	public String loggedInPageTemplate;
	public String loggedOutPageTemplate;
	public String idpSelectionPageTemplate;
	public String idpByEmailPageTemplate;
	public String serviceDeskErrorPageTemplate;

	/**
	 * Serialized as a groupsToAddUserTo element wrapping one groupToAddUserTo element per entry;
	 * the other wrapped lists below follow the same pattern.
	 */
	@XmlElementWrapper(name="groupsToAddUserTo")
	@XmlElement(name="groupToAddUserTo")
	public List<String> groupsToAddUserTo=new ArrayList<String>();
	
	@XmlElementWrapper(name="nonSsoDestinations")
	@XmlElement(name="nonSsoDestination")
	public List<String> nonSsoDestinations=new ArrayList<String>();
	
	@XmlElementWrapper(name="nonSsoUserAgents")
	@XmlElement(name="nonSsoUserAgent")
	public List<String> nonSsoUserAgents=new ArrayList<String>();

	@XmlElementWrapper(name="enforceSsoDestinations")
	@XmlElement(name="enforceSsoDestination")
	public List<String> enforceSsoDestinations=new ArrayList<String>();

	@XmlElementWrapper(name="jiraIssueCollectors")
	@XmlElement(name="jiraIssueCollector")
	public List<String> jiraIssueCollectors=new ArrayList<String>();	

	public boolean redirectServiceDeskLogin;
	
	public boolean setRememberMeCookie=false;
	
	public boolean fetchFromRemoteDirectory=false;
	public boolean triggerUpdateOnCrowdDirectories=false;
	
	public boolean enforceResponseValidityDates=true;
	public boolean enforceResponseIDUniqueness=true;
	public boolean includeSigningCertificateInMetadata=true;
	public boolean includeEncryptionCertificateInMetadata=false;
	public boolean includeLogoutUrlInMetadata=false;
	
	public String entityId;
	public String privateKeyPEM;
	public String certificatePEM;

	public int clockSkew=60;
	public boolean skipBaseUrlCheck=false;
	
	public int trackerStorageHours=48;
	
	public int trackerCleanupIntervalInMinutes=60;
	
	public int responseIdStorageIntervalInHours=48;
	
	/**
	 * Starts as a fresh instance, so getMetadataInformation returns null only if
	 * setMetadataInformation or a binder stores null.
	 */
	public MetadataInformation metadataInformation = new MetadataInformation();

	public boolean nossoEnabled=true;
	
	/**
	 * Owned IdP entries. The copy constructor copies each one and migration converts each one, and
	 * both keep the list order.
	 */
	@XmlElementWrapper(name="idpConfigurations")
	@XmlElement(name="idpConfiguration")
	public List<V3IdpConfiguration> idpConfigurations = new ArrayList<V3IdpConfiguration>();
	
	@XmlElementWrapper(name="requestHeadersForIdpSelection")
	@XmlElement(name="requestHeaderForIdpSelection")
	public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<HeaderValueIdpId>();
	
	@XmlElementWrapper(name="emailDomainsForIdpSelection")
	@XmlElement(name="emailDomainForIdpSelection")
	public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<EmailDomainIdpId>();

	/**
	 * Needed by JAXB and Jackson, which create the object before filling its fields.
	 */
	public V3ConfigurationData() {}
	
	/**
	 * Produces a copy that shares no list with the original: each String list is rebuilt, and the
	 * IdP entries, email-domain and header mappings and metadataInformation are copied through
	 * their own copy constructors. A null list in the original makes this throw
	 * NullPointerException.
	 */
	public V3ConfigurationData(V3ConfigurationData original)
	{
		this.version=original.version;
		this.defaultRedirectUrl=original.defaultRedirectUrl;
		this.overrideLoginUrl=original.overrideLoginUrl;
		this.overrideLoggedOutUrlMethod=original.overrideLoggedOutUrlMethod;
		this.preventLoginForm=original.preventLoginForm;
		this.logoutUrl=original.logoutUrl;
		this.enableUserForLogin=original.enableUserForLogin;
		this.idpSelectionMethod=original.idpSelectionMethod;
		this.entityId=original.entityId;
		this.errorPageTemplate=original.errorPageTemplate;
		this.loggedInPageTemplate=original.loggedInPageTemplate;
		this.loggedOutPageTemplate=original.loggedOutPageTemplate;
		this.idpSelectionPageTemplate=original.idpSelectionPageTemplate;
		this.idpByEmailPageTemplate=original.idpByEmailPageTemplate;
		this.serviceDeskErrorPageTemplate=original.serviceDeskErrorPageTemplate;
		this.redirectServiceDeskLogin=original.redirectServiceDeskLogin;
		this.setRememberMeCookie=original.setRememberMeCookie;
		this.fetchFromRemoteDirectory=original.fetchFromRemoteDirectory;
		this.triggerUpdateOnCrowdDirectories=original.triggerUpdateOnCrowdDirectories;
		this.enforceResponseValidityDates=original.enforceResponseValidityDates;
		this.enforceResponseIDUniqueness=original.enforceResponseIDUniqueness;
		this.includeSigningCertificateInMetadata=original.includeSigningCertificateInMetadata;
		this.includeEncryptionCertificateInMetadata=original.includeEncryptionCertificateInMetadata;
		this.includeLogoutUrlInMetadata=original.includeLogoutUrlInMetadata;
		this.privateKeyPEM=original.privateKeyPEM;
		this.certificatePEM=original.certificatePEM;
		this.clockSkew=original.clockSkew;
		this.skipBaseUrlCheck=original.skipBaseUrlCheck;
		this.trackerStorageHours=original.trackerStorageHours;
		this.responseIdStorageIntervalInHours=original.responseIdStorageIntervalInHours;
		this.trackerCleanupIntervalInMinutes=original.trackerCleanupIntervalInMinutes;
		this.nossoEnabled=original.nossoEnabled;
		this.groupsToAddUserTo=new ArrayList<String>();
		this.groupsToAddUserTo.addAll(original.groupsToAddUserTo);
		this.nonSsoDestinations=new ArrayList<String>();
		this.nonSsoDestinations.addAll(original.nonSsoDestinations);
		this.nonSsoUserAgents=new ArrayList<String>();
		this.nonSsoUserAgents.addAll(original.nonSsoUserAgents);
		this.enforceSsoDestinations=new ArrayList<String>();
		this.enforceSsoDestinations.addAll(original.enforceSsoDestinations);
		this.jiraIssueCollectors=new ArrayList<String>();
		this.jiraIssueCollectors.addAll(original.jiraIssueCollectors);
		
		this.idpConfigurations=new ArrayList<V3IdpConfiguration>();
		for(V3IdpConfiguration originalIdP:original.idpConfigurations)
		{
			this.idpConfigurations.add(new V3IdpConfiguration(originalIdP));
		}
		
		// emailDomainsForIdpSelection and requestHeadersForIdpSelection were created empty by
		// their field initializers, so appending here fills them with only the copied items.
		for(EmailDomainIdpId item:original.emailDomainsForIdpSelection)
		{
			this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
		}
		
		for(HeaderValueIdpId item:original.requestHeadersForIdpSelection)
		{
			this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
		}
		
		this.metadataInformation=new MetadataInformation(original.metadataInformation);
	}
	/**
	 * Builds the key for the current model version; for example, parameter "entityId" gives
	 * "com.priritor.atlasplugins.samlsso:3:entityId".
	 */
	public final static String getPluginSettingsKey(final String parameter)
	{
		return getPluginSettingsKey(parameter,CURRENT_VERSION);
	}
	/**
	 * With versioned=false the method passes version 1, which yields the key without a version
	 * segment.
	 */
	public final static String getPluginSettingsKey(final String parameter,boolean versioned)
	{
		if(versioned)
		{
			return getPluginSettingsKey(parameter,CURRENT_VERSION);
		}	
		return getPluginSettingsKey(parameter,1);
	}
	
	/**
	 * Only versions above 1 get a version segment; 1, 0 and negative values all produce the bare
	 * prefix plus the parameter. For example, ("x",2) gives
	 * "com.priritor.atlasplugins.samlsso:2:x" and ("x",1) gives
	 * "com.priritor.atlasplugins.samlsso:x".
	 */
	public final static String getPluginSettingsKey(final String parameter,int version)
	{
		if (version>1)
		{
			return "com.priritor.atlasplugins.samlsso:"+version+":" + parameter;
		}
		else
		{
			return "com.priritor.atlasplugins.samlsso:" + parameter;
		}
	}
	/**
	 * Returns the constant rather than the version field, so a bean read with version 0 still
	 * reports 3.
	 */
	@Override
	public int getVersion()
	{
		return CURRENT_VERSION;
	}

	/**
	 * Builds a V4ConfigurationData from this object's values. Scalars and strings are copied. The
	 * String lists and metadataInformation are handed over as the same instances, so a later
	 * change through either object shows in both.
	 */
	@Override
	public V4ConfigurationData migrateToNewerModelVersion() 
	{
		logger.debug("Migrating ConfigurationData from version 3 to 4.");
		V4ConfigurationData migratedConfigurationData = new V4ConfigurationData();
		migratedConfigurationData.version = 4;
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
		migratedConfigurationData.groupsToAddUserTo = groupsToAddUserTo;
		migratedConfigurationData.nonSsoDestinations = nonSsoDestinations;
		migratedConfigurationData.nonSsoUserAgents = nonSsoUserAgents;
		migratedConfigurationData.enforceSsoDestinations = enforceSsoDestinations;
		migratedConfigurationData.jiraIssueCollectors = jiraIssueCollectors;
		migratedConfigurationData.redirectServiceDeskLogin = redirectServiceDeskLogin;
		migratedConfigurationData.setRememberMeCookie = setRememberMeCookie;
		migratedConfigurationData.fetchFromRemoteDirectory = fetchFromRemoteDirectory;
		migratedConfigurationData.enforceResponseValidityDates = enforceResponseValidityDates;
		migratedConfigurationData.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
		migratedConfigurationData.includeSigningCertificateInMetadata = includeSigningCertificateInMetadata;
		migratedConfigurationData.includeEncryptionCertificateInMetadata = includeEncryptionCertificateInMetadata;
		// entityId is not carried over; the V4 object gets null whatever this object holds.
		migratedConfigurationData.entityId = null;
		migratedConfigurationData.privateKeyPEM=privateKeyPEM;
		migratedConfigurationData.certificatePEM=certificatePEM;
		migratedConfigurationData.clockSkew=clockSkew;
		migratedConfigurationData.skipBaseUrlCheck=skipBaseUrlCheck;
		// Tracker storage and cleanup values are set to 48 and 60 rather than taken from this
		// object's fields.
		migratedConfigurationData.trackerStorageHours=48;
		migratedConfigurationData.trackerCleanupIntervalInMinutes = 60;
		migratedConfigurationData.metadataInformation = metadataInformation;
		
		// Each IdP entry is converted by its own migration and appended, in the same order, to the
		// idpConfigurations list of the V4 object.
		for(V3IdpConfiguration v3 : idpConfigurations)
		{
			migratedConfigurationData.idpConfigurations.add(v3.migrateToNewerModelVersion());
		}
		
		return migratedConfigurationData;
	}

	/**
	 * Returns the live instance, not a copy, so a caller that changes it changes this
	 * configuration.
	 */
	@Override
	public MetadataInformation getMetadataInformation() 
	{
		return metadataInformation;
	}

	@Override
	public void setMetadataInformation(MetadataInformation metadataInformation) 
	{
		this.metadataInformation=metadataInformation;
	}
}
