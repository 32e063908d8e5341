/*
 * Holds one identity provider's settings in the version-1 model and converts them to a
 * V2IdpConfiguration. JAXB binds it through its getter and setter pairs rather than its fields,
 * and Jackson ignores unknown properties. Three list getters split stored strings through
 * Utils.splitString; they are derived on each call, not stored. migrateToNewerModelVersion copies
 * the settings one by one, renaming two of them, and copies the attribute map into a new map.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.Utils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V1IdpConfiguration implements VersionedIdPConfiguration
{
	/**
	 * Stays null until set and is copied as is into version 2, null included.
	 */
	private Integer id = null;
	private String name;
	private String description;
	private String url;
	private String issuer;
	private String certificate;
	private String secondCertificate;

	private String relayStateParameterName;

	/**
	 * Its setter is marked XmlTransient, so JAXB does not bind it, and it is not carried into
	 * version 2.
	 */
	private String ssoUrl = null;
	private String useridAttribute = null;
	private String fullnameAttribute = null;
	private String emailAttribute = null;
	private String groupAttribute = null;
	private String groupsForNewUsers = null;
	private String groupsForNewSdCustomers = null;
	private String emailDomains = null;
	private String useridTransformationRegex;
	private String useridTransformationReplacement;
	/**
	 * Boxed, so it may be null, and a null is copied to version 2 unchanged.
	 */
	private Long directoryIdForNewUsers;
	/**
	 * Defaults to true, unlike the flags below, which start false; migrateToNewerModelVersion does
	 * not copy it, so version 2 gets whatever value its own class starts with.
	 */
	private boolean omitRequestedAuthnContext = true;
	/**
	 * These flags start false, so an element missing from the XML leaves them off.
	 */
	private boolean removeFromGroups = false;
	private boolean updateExisting = false;
	private boolean enableUserUpdate = false;
	private boolean lowercaseConvert = false;
	private boolean lowercaseConvertGroups = false;

	private String metadataurl;
	private String metadataxml;
	private boolean metadataignorecert;
	private boolean useMetadataxml = false;

	//additional IdP specific attributes
	private HashMap<String, String> idpAttributes = new HashMap<>();

	/**
	 * Exposed as Map but stored and set as HashMap, with the entries written inside an
	 * idpAttributes wrapper element; the getter returns the live map, so callers that change it
	 * change this object.
	 */
	@XmlElementWrapper(name = "idpAttributes")
	public Map<String, String> getIdpAttributes()
	{
		return idpAttributes;
	}

	/**
	 * Replaces the map reference itself; migrateToNewerModelVersion iterates it, so it must not be
	 * null by then.
	 */
	public void setIdpAttributes(final HashMap<String, String> idpAttributes)
	{
		this.idpAttributes = idpAttributes;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(final Integer id)
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getCertificate()
	{
		return certificate;
	}

	public void setCertificate(String certificate)
	{
		this.certificate = certificate;
	}

	public String getSecondCertificate()
	{
		return secondCertificate;
	}

	public void setSecondCertificate(String secondCertificate)
	{
		this.secondCertificate = secondCertificate;
	}

	public String getRelayStateParameterName()
	{
		return relayStateParameterName;
	}

	public void setRelayStateParameterName(String relayStateParameterName)
	{
		this.relayStateParameterName = relayStateParameterName;
	}

	public String getUseridTransformationRegex()
	{
		return useridTransformationRegex;
	}

	public void setUseridTransformationRegex(final String useridTransformationRegex)
	{
		this.useridTransformationRegex = useridTransformationRegex;
	}

	public String getUseridTransformationReplacement()
	{
		return useridTransformationReplacement;
	}

	public void setUseridTransformationReplacement(final String useridTransformationReplacement)
	{
		this.useridTransformationReplacement = useridTransformationReplacement;
	}

	public boolean isOmitRequestedAuthnContext()
	{
		return omitRequestedAuthnContext;
	}

	public void setOmitRequestedAuthnContext(boolean omitRequestedAuthnContext)
	{
		this.omitRequestedAuthnContext = omitRequestedAuthnContext;
	}

	public boolean isEnableUserUpdate()
	{
		return enableUserUpdate;
	}

	public void setEnableUserUpdate(boolean enableUserUpdate)
	{
		this.enableUserUpdate = enableUserUpdate;
	}

	public boolean isLowercaseConvert()
	{
		return lowercaseConvert;
	}

	public void setLowercaseConvert(boolean lowercaseConvert)
	{
		this.lowercaseConvert = lowercaseConvert;
	}

	public boolean isLowercaseConvertGroups()
	{
		return lowercaseConvertGroups;
	}

	public void setLowercaseConvertGroups(boolean lowercaseConvertGroups)
	{
		this.lowercaseConvertGroups = lowercaseConvertGroups;
	}

	public boolean isRemoveFromGroups()
	{
		return removeFromGroups;
	}

	public void setRemoveFromGroups(boolean removeFromGroups)
	{
		this.removeFromGroups = removeFromGroups;
	}

	public boolean isUpdateExisting()
	{
		return updateExisting;
	}

	public void setUpdateExisting(boolean updateExisting)
	{
		this.updateExisting = updateExisting;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public String getMetadataurl()
	{
		return metadataurl;
	}

	public void setMetadataurl(String metadataurl)
	{
		this.metadataurl = metadataurl;
	}

	public boolean isMetadataignorecert()
	{
		return metadataignorecert;
	}

	public void setMetadataignorecert(boolean metadataignorecert)
	{
		this.metadataignorecert = metadataignorecert;
	}

	public String getMetadataxml()
	{
		return metadataxml;
	}

	public void setMetadataxml(String metadataxml)
	{
		this.metadataxml = metadataxml;
	}

	public boolean isUseMetadataxml()
	{
		return useMetadataxml;
	}

	public void setUseMetadataxml(boolean useMetadataxml)
	{
		this.useMetadataxml = useMetadataxml;
	}

	/**
	 * @return login URL of the IdP
	 */
	public String getSsoUrl()
	{
		return ssoUrl;
	}

	public String getUseridAttribute()
	{
		return useridAttribute;
	}

	public void setUseridAttribute(String useridAttribute)
	{
		this.useridAttribute = useridAttribute;
	}

	public String getFullnameAttribute()
	{
		return fullnameAttribute;
	}

	public void setFullnameAttribute(String fullnameAttribute)
	{
		this.fullnameAttribute = fullnameAttribute;
	}

	public String getEmailAttribute()
	{
		return emailAttribute;
	}

	public void setEmailAttribute(String emailAttribute)
	{
		this.emailAttribute = emailAttribute;
	}

	public String getGroupAttribute()
	{
		return groupAttribute;
	}

	public void setGroupAttribute(String groupAttribute)
	{
		this.groupAttribute = groupAttribute;
	}

	public String getGroupsForNewUsers()
	{
		return groupsForNewUsers;
	}

	public List<String> getGroupsForNewUsersList()
	{
		// Splits the stored string anew on each call through Utils.splitString; the result is not
		// cached, and changing the list does not change groupsForNewUsers.
		return Utils.splitString(getGroupsForNewUsers());
	}

	public void setGroupsForNewUsers(String groupsForNewUsers)
	{
		this.groupsForNewUsers = groupsForNewUsers;
	}

	public String getGroupsForNewSdCustomers()
	{
		return groupsForNewSdCustomers;
	}

	public List<String> getGroupsForNewSdCustomersList()
	{
		// Same splitting, applied to groupsForNewSdCustomers.
		return Utils.splitString(getGroupsForNewSdCustomers());
	}

	public void setGroupsForNewSdCustomers(String groupsForNewSdCustomers)
	{
		this.groupsForNewSdCustomers = groupsForNewSdCustomers;
	}

	public Long getDirectoryIdForNewUsers()
	{
		return directoryIdForNewUsers;
	}

	public void setDirectoryIdForNewUsers(Long directoryIdForNewUsers)
	{
		this.directoryIdForNewUsers = directoryIdForNewUsers;
	}

	public String getEmailDomains()
	{
		return emailDomains;
	}

	public List<String> getEmailDomainsList()
	{
		// Same splitting for emailDomains; a null string is passed straight to Utils.splitString,
		// whose handling decides the result.
		return Utils.splitString(getEmailDomains());
	}

	public void setEmailDomains(String emailDomains)
	{
		this.emailDomains = emailDomains;
	}

	/**
	 * XmlTransient here removes the whole ssoUrl property from JAXB binding, so it is neither read
	 * from nor written to XML.
	 */
	@XmlTransient
	public void setSsoUrl(String ssoUrl)
	{
		this.ssoUrl = ssoUrl;
	}

	@Override
	public V2IdpConfiguration migrateToNewerModelVersion()
	{
		// Every value is read through this object's own getters, each of which returns its field
		// unchanged, so the copy reflects the current state.
		final V2IdpConfiguration migratedIdpConfiguration = new V2IdpConfiguration();
		migratedIdpConfiguration.id = getId();
		migratedIdpConfiguration.name = getName();
		migratedIdpConfiguration.description = getDescription();
		// The version-1 url and issuer become postBindingURL and entityId in version 2.
		migratedIdpConfiguration.postBindingURL = getUrl();
		migratedIdpConfiguration.entityId = getIssuer();

		// Certificate strings are copied as references; either may be null.
		migratedIdpConfiguration.certificate = getCertificate();
		migratedIdpConfiguration.secondCertificate = getSecondCertificate();

		migratedIdpConfiguration.relayStateParameterName = getRelayStateParameterName();

		migratedIdpConfiguration.useridAttribute = getUseridAttribute();
		migratedIdpConfiguration.fullnameAttribute = getFullnameAttribute();
		migratedIdpConfiguration.emailAttribute = getEmailAttribute();
		migratedIdpConfiguration.groupAttribute = getGroupAttribute();
		// The raw strings are copied, not the split lists, so version 2 receives exactly what was
		// stored.
		migratedIdpConfiguration.groupsForNewUsers = getGroupsForNewUsers();
		migratedIdpConfiguration.groupsForNewSdCustomers = getGroupsForNewSdCustomers();
		migratedIdpConfiguration.emailDomains = getEmailDomains();
		migratedIdpConfiguration.useridTransformationRegex = getUseridTransformationRegex();
		migratedIdpConfiguration.useridTransformationReplacement = getUseridTransformationReplacement();
		migratedIdpConfiguration.directoryIdForNewUsers = getDirectoryIdForNewUsers();
		migratedIdpConfiguration.removeFromGroups = isRemoveFromGroups();
		migratedIdpConfiguration.updateExisting = isUpdateExisting();

		migratedIdpConfiguration.enableUserUpdate = isEnableUserUpdate();
		migratedIdpConfiguration.lowercaseConvert = isLowercaseConvert();
		migratedIdpConfiguration.lowercaseConvertGroups = isLowercaseConvertGroups();

		// Both metadata sources and their two flags are copied unchanged.
		migratedIdpConfiguration.metadataurl = getMetadataurl();
		migratedIdpConfiguration.metadataxml = getMetadataxml();
		migratedIdpConfiguration.metadataignorecert = isMetadataignorecert();
		migratedIdpConfiguration.useMetadataxml = isUseMetadataxml();

		// Copies the entries into a fresh HashMap so the version-2 object does not share this map,
		// though keys and values are the same string references; an empty map gives an empty copy.
		final Map<String, String> v1IdpAttr = getIdpAttributes();
		final HashMap<String, String> idpAttr = new HashMap<>();
		for(final String key : v1IdpAttr.keySet())
		{
			idpAttr.put(key, v1IdpAttr.get(key));
		}
		migratedIdpConfiguration.idpAttributes = idpAttr;

		// ssoUrl and omitRequestedAuthnContext are the two fields left out of the result.
		return migratedIdpConfiguration;
	}
}
