/*
 * Holds the version-1 settings model as public fields, bound to XML by JAXB field access and
 * handled by Jackson, and converts itself to the version-2 model. getVersion returns the constant
 * 1. migrateToNewerModelVersion builds a V2ConfigurationData field by field and migrates each IdP
 * entry through V1IdpConfiguration's own method. Two static helpers switch list values between
 * newline and comma separators. Metadata information is not held at this version.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General configuration data of SAML-SSO.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V1ConfigurationData implements VersionedConfigurationData
{
	/**
	 * getVersion returns this constant; the model itself stores no version field.
	 */
	@XmlTransient
	public static final int CURRENT_VERSION = 1;

	@XmlTransient
	private static final Logger logger = LoggerFactory.getLogger(V1ConfigurationData.class);

	public String defaultRedirectUrl;
	public boolean overrideLoginUrl;
	public boolean overrideLogoutUrl;
	public String logoutUrl;
	public boolean enableUserForLogin;
	public String userGroupForEnablement;
	/**
	 * Initial values such as this one remain when a stored document lacks the element, since JAXB
	 * only assigns fields for the elements it finds.
	 */
	public boolean redirectWithPOST = true;
	public boolean enableIdPSelection;
	public String jiraGroups;
	public String licenseString;
	public String useridTransformationRegex;
	public String useridTransformationReplacement;

	/* page templates */
	public String errorPageTemplate;
	public String loggedOutPageTemplate;
	public String idpSelectionPageTemplate;
	public String idpByEmailPageTemplate;
	public String serviceDeskErrorPageTemplate;

	public boolean enableIdPSelectionByEmailAddress;
	public String groupsToAddUserTo;
	public String nonSsoDestinations;
	public String nonSsoUserAgents;

	public String enforceSsoDestinations;
	public String jiraIssueCollectors;
	public boolean redirectServiceDeskLogin;
	public boolean redirectDashboardUrl;
	public boolean setRememberMeCookie = false;

	public boolean enforceResponseValidityDates = true;
	public boolean enforceResponseIDUniqueness = true;

	/**
	 * Starts at 60 when the element is absent and is copied unchanged into version 2.
	 */
	public int clockSkew = 60;

	public String licenseMessage;
	public boolean licensed;

	public Map<String, Long> directoryList;

	/* IdP configuration */
	@XmlElementWrapper(name = "idpConfigurations")
	@XmlElement(name = "idpConfiguration")
	public List<V1IdpConfiguration> idpConfigurations = new ArrayList<>();

	public V1IdpConfiguration defaultIdpConfiguration;

	/**
	 * Convert multi-line string to one-line string (use commas as value separators)
	 * @param string
	 * @return one-line string
	 */
	protected static String newLinesToSeparators(final String string)
	{
		if(string == null)
		{
			return null;
		}

		// Trims the ends first, then turns each newline into a comma, so "a\nb\n" becomes "a,b"; a
		// carriage return before a newline stays, so "a\r\nb" becomes "a\r,b".
		return string.trim().replaceAll("\n", ",");
	}

	/**
	 * Convert one-line string to multi-line string (use new-line as value separators)
	 * @param string
	 * @return string with one entry per line
	 */
	protected static String separatorsToNewLines(final String string)
	{
		if(string == null)
		{
			return null;
		}

		// Replaces each comma with a newline, so "a,b" becomes "a\nb"; whitespace around entries
		// is kept as is.
		return string.replace(",", "\n");
	}

	@Override
	public int getVersion()
	{
		return CURRENT_VERSION;
	}

	@Override
	public V2ConfigurationData migrateToNewerModelVersion()
	{
		logger.debug("Migrating ConfigurationData from version 1 to 2.");

		// Fields not assigned below keep the initial values that V2ConfigurationData gives them:
		// redirectWithPOST, licenseString, redirectDashboardUrl, licenseMessage, licensed,
		// directoryList and defaultIdpConfiguration.
		final V2ConfigurationData migratedConfigurationData = new V2ConfigurationData();
		// Sets the version field that the version-2 model carries and this model lacks.
		migratedConfigurationData.version = 2;

		migratedConfigurationData.defaultRedirectUrl = defaultRedirectUrl;
		migratedConfigurationData.overrideLoginUrl = overrideLoginUrl;
		migratedConfigurationData.overrideLogoutUrl = overrideLogoutUrl;
		migratedConfigurationData.logoutUrl = logoutUrl;
		migratedConfigurationData.enableUserForLogin = enableUserForLogin;
		migratedConfigurationData.userGroupForEnablement = userGroupForEnablement;
		migratedConfigurationData.enableIdPSelection = enableIdPSelection;
		migratedConfigurationData.enableIdPSelectionByEmailAddress = enableIdPSelectionByEmailAddress;
		migratedConfigurationData.jiraGroups = jiraGroups;
		migratedConfigurationData.useridTransformationRegex = useridTransformationRegex;
		migratedConfigurationData.useridTransformationReplacement = useridTransformationReplacement;
		migratedConfigurationData.errorPageTemplate = errorPageTemplate;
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
		migratedConfigurationData.enforceResponseValidityDates = enforceResponseValidityDates;
		migratedConfigurationData.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
		migratedConfigurationData.clockSkew = clockSkew;

		// Converts each IdP entry in list order through its own migrateToNewerModelVersion, so
		// entry positions match; the list is read from an idpConfigurations wrapper element with
		// one idpConfiguration element per entry.
		for(V1IdpConfiguration v1 : idpConfigurations)
		{
			migratedConfigurationData.idpConfigurations.add(v1.migrateToNewerModelVersion());
		}

		return migratedConfigurationData;
	}

	@Override
	public MetadataInformation getMetadataInformation()
	{
		// No metadata information exists at this version, so null is returned.
		return null;
	}

	/**
	 * Ignores its argument; this model has nowhere to keep metadata.
	 */
	@Override
	public void setMetadataInformation(MetadataInformationImpl metadataInformation)
	{
	}
}
