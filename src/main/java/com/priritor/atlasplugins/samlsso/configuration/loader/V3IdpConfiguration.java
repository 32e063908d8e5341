/*
 * Holds one version-3 identity provider entry: endpoints and bindings, certificates, attribute
 * names for user id, name, email and groups, user provisioning rules and the metadata source. JAXB
 * and Jackson bind it field by field. The copy constructor duplicates an entry for the copy built
 * by V3ConfigurationData, and migrateToNewerModelVersion turns it into a V4IdpConfiguration during
 * the upgrade that V3ConfigurationData drives. compareTo orders entries by weight. Migration also
 * checks the chosen logout binding against its URL, so the V4 entry never keeps POST or REDIRECT
 * logout without a non-empty endpoint.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.ALWAYS)
public class V3IdpConfiguration implements Comparable<V3IdpConfiguration>,VersionedIdPConfiguration
{
	/**
	 * The constant names must match those of V4IdpConfiguration.LogoutBinding, because migration
	 * converts by name with valueOf.
	 */
	public enum LogoutBinding { POST, REDIRECT, DISABLE }
	/**
	 * Boxed values. id starts null until one is assigned, and weight has no default, which matters
	 * for compareTo.
	 */
	public Integer id=null;
	public Integer weight;
	public String name;
	public String description;

	public String postBindingURL;
	public String postBindingLogoutURL;
	public String redirectBindingURL;
	public String redirectBindingLogoutURL;
	/**
	 * Defaults are login over POST, logout disabled and no NameID format requested.
	 */
	public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
	public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;
	public SAMLWrapper.NameIdFormat nameIdFormatInRequest=SAMLWrapper.NameIdFormat.NONE;
	public String entityId;
	
	@XmlElementWrapper(name="certificates")
	@XmlElement(name="certificate")
	public List<String> certificates = new ArrayList<String>();
	
	public boolean useridMatchesNameId=true;
	public String relayStateParameterName="RelayState";
	public String useridAttribute=null;
	public String fullnameAttribute=null;
	public String emailAttribute=null;
	public String groupAttribute=null;
	public AuthenticationAttribute authenticationAttribute=AuthenticationAttribute.USERNAME;
	
	@XmlElementWrapper(name="additionalAttributes")
	public Map<String,String> additionalAttributes = new HashMap<String,String>();
	
	@XmlElementWrapper(name="groupsForNewUsers")
	@XmlElement(name="groupForNewUsers")
	public List<String> groupsForNewUsers = new ArrayList<String>();
	
	@XmlElementWrapper(name="groupsForNewSdCustomers")
	@XmlElement(name="groupForNewSdCustomers")
	public List<String> groupsForNewSdCustomers = new ArrayList<String>();
	
	public String useridTransformationRegex;
	public String useridTransformationReplacement;
	/**
	 * Defaults to directory id 1 when a stored entry does not set it.
	 */
	public Long directoryIdForNewUsers=1L;
	public boolean removeFromGroups=false;
	public boolean updateExisting=false;
	public boolean enableUserUpdate=false;
	public boolean lowercaseConvert=false;
	public boolean lowercaseConvertGroups=false;

	public boolean signRequests=true;

	public String metadataurl;
	public String metadataxml;
	public boolean metadataignorecert;
	public boolean useMetadataxml=false;
	
	public boolean acceptUnsignedLogoutResponse = true;
	public boolean acceptUnsignedLogoutRequest = false;
	public boolean acceptLogoutRequestWithoutSessionIndex = false;
	
	@XmlElementWrapper(name="attributeMapping")
	public HashMap<String,String> attributeMapping=new HashMap<String,String>();
	
	public boolean includeProtocolBindingInRequest = true;
	
	public String frontendId = null;
	
	public V3IdpConfiguration()
	{}
	
	/**
	 * Copies an entry field by field. certificates and attributeMapping are rebuilt, and
	 * additionalAttributes is filled into this object's own fresh map. groupsForNewUsers and
	 * groupsForNewSdCustomers are assigned as the same list instances, so a change to either list
	 * shows in both entries. A null certificates, additionalAttributes or attributeMapping in the
	 * original throws NullPointerException.
	 */
	public V3IdpConfiguration(V3IdpConfiguration original)
	{
		this.id=original.id;
		this.weight=original.weight;
		this.name=original.name;
		this.description=original.description;
		this.postBindingURL=original.postBindingURL;
		this.postBindingLogoutURL=original.postBindingLogoutURL;
		this.redirectBindingURL=original.redirectBindingURL;
		this.redirectBindingLogoutURL=original.redirectBindingLogoutURL;
		this.selectedLoginBinding=original.selectedLoginBinding;
		this.selectedLogoutBinding=original.selectedLogoutBinding;
		this.nameIdFormatInRequest=original.nameIdFormatInRequest;
		this.entityId=original.entityId;
		this.certificates=new ArrayList<String>();
		this.certificates.addAll(original.certificates);
		this.relayStateParameterName=original.relayStateParameterName;
		this.useridMatchesNameId=original.useridMatchesNameId;
		this.useridAttribute=original.useridAttribute;
		this.fullnameAttribute=original.fullnameAttribute;
		this.emailAttribute=original.emailAttribute;
		this.groupAttribute=original.groupAttribute;
		this.acceptUnsignedLogoutResponse=original.acceptUnsignedLogoutResponse;
		this.acceptUnsignedLogoutRequest=original.acceptUnsignedLogoutRequest;
		this.acceptLogoutRequestWithoutSessionIndex=original.acceptLogoutRequestWithoutSessionIndex;
		this.authenticationAttribute=original.authenticationAttribute;
		
		this.additionalAttributes.putAll(original.additionalAttributes);
		this.groupsForNewUsers=original.groupsForNewUsers;
		this.groupsForNewSdCustomers=original.groupsForNewSdCustomers;
		this.useridTransformationRegex=original.useridTransformationRegex;
		this.useridTransformationReplacement=original.useridTransformationReplacement;
		this.directoryIdForNewUsers=original.directoryIdForNewUsers;
		this.removeFromGroups=original.removeFromGroups;
		this.updateExisting=original.updateExisting;
		this.enableUserUpdate=original.enableUserUpdate;
		this.lowercaseConvert=original.lowercaseConvert;
		this.lowercaseConvertGroups=original.lowercaseConvertGroups;
		this.signRequests=original.signRequests;
		this.includeProtocolBindingInRequest=original.includeProtocolBindingInRequest;
		this.metadataurl=original.metadataurl;
		this.metadataxml=original.metadataxml;
		this.metadataignorecert=original.metadataignorecert;
		this.useMetadataxml=original.useMetadataxml;
		this.attributeMapping = new HashMap<String, String>();
		this.attributeMapping.putAll(original.attributeMapping);
	}
	

	
	/**
	 * Creates the V4 entry and copies values across. The logout binding is converted by enum name,
	 * and null becomes DISABLE.
	 */
	@Override
	public V4IdpConfiguration migrateToNewerModelVersion() 
	{
		V4IdpConfiguration idpConfiguration=new V4IdpConfiguration();
		idpConfiguration.id=id;
		idpConfiguration.weight=weight;
		idpConfiguration.name=name;
		idpConfiguration.description=description;
		idpConfiguration.postBindingURL = postBindingURL;
		idpConfiguration.redirectBindingURL = redirectBindingURL;
		idpConfiguration.redirectBindingLogoutURL = redirectBindingLogoutURL;
		idpConfiguration.selectedLoginBinding = selectedLoginBinding;
		idpConfiguration.postBindingLogoutURL = postBindingLogoutURL;
		idpConfiguration.redirectBindingURL = redirectBindingURL;
		// valueOf throws IllegalArgumentException if the V4 enum has no constant of the same name.
		idpConfiguration.selectedLogoutBinding = selectedLogoutBinding == null ? V4IdpConfiguration.LogoutBinding.DISABLE : V4IdpConfiguration.LogoutBinding.valueOf(selectedLogoutBinding.name());
		
		// Disable a logout binding whose logout URL is missing
		switch(idpConfiguration.selectedLogoutBinding)
		{
		// This check runs after both logout URLs have been copied onto the V4 object, because it
		// reads them there. For example, REDIRECT with a redirectBindingLogoutURL of "" or null
		// becomes DISABLE, while REDIRECT with a non-empty URL is kept.
		case REDIRECT:
			if(idpConfiguration.redirectBindingLogoutURL == null || idpConfiguration.redirectBindingLogoutURL.isEmpty())
			{
				idpConfiguration.selectedLogoutBinding = V4IdpConfiguration.LogoutBinding.DISABLE;
			}
			break;
		// POST is checked the same way against postBindingLogoutURL.
		case POST:
			if(idpConfiguration.postBindingLogoutURL == null || idpConfiguration.postBindingLogoutURL.isEmpty())
			{
				idpConfiguration.selectedLogoutBinding = V4IdpConfiguration.LogoutBinding.DISABLE;
			}
			break;
		// DISABLE, and any other value, passes through unchanged.
		default:
			break;
		}
		
		idpConfiguration.nameIdFormatInRequest=nameIdFormatInRequest;
		idpConfiguration.entityId=entityId;
		// certificates and attributeMapping go into new collections, while the two group lists
		// below are passed on as the same instances.
		idpConfiguration.certificates=new ArrayList<String>();
		idpConfiguration.certificates.addAll(certificates);
		idpConfiguration.relayStateParameterName=relayStateParameterName;
		idpConfiguration.useridMatchesNameId=useridMatchesNameId;
		idpConfiguration.useridAttribute=useridAttribute;
		idpConfiguration.fullnameAttribute=fullnameAttribute;
		idpConfiguration.emailAttribute=emailAttribute;
		idpConfiguration.groupAttribute=groupAttribute;
		
		// Filled into the map the V4 object already holds, rather than replacing that map.
		idpConfiguration.additionalAttributes.putAll(additionalAttributes);
		idpConfiguration.groupsForNewUsers=groupsForNewUsers;
		idpConfiguration.groupsForNewSdCustomers=groupsForNewSdCustomers;
		idpConfiguration.useridTransformationRegex=useridTransformationRegex;
		idpConfiguration.useridTransformationReplacement=useridTransformationReplacement;
		idpConfiguration.directoryIdForNewUsers=directoryIdForNewUsers;
		idpConfiguration.removeFromGroups=removeFromGroups;
		idpConfiguration.updateExisting=updateExisting;
		idpConfiguration.enableUserUpdate=enableUserUpdate;
		// The V4 enableUserCreation takes the enableUserUpdate value, so an entry with
		// enableUserUpdate=true ends up with both flags true.
		idpConfiguration.enableUserCreation=enableUserUpdate;
		idpConfiguration.lowercaseConvert=lowercaseConvert;
		idpConfiguration.lowercaseConvertGroups=lowercaseConvertGroups;
		idpConfiguration.signRequests=signRequests;
		idpConfiguration.includeProtocolBindingInRequest = includeProtocolBindingInRequest;
		idpConfiguration.metadataurl=metadataurl;
		idpConfiguration.metadataxml=metadataxml;
		idpConfiguration.metadataignorecert=metadataignorecert;
		idpConfiguration.useMetadataxml=useMetadataxml;
		idpConfiguration.attributeMapping = new HashMap<String, String>();
		idpConfiguration.attributeMapping.putAll(attributeMapping);
		
		return idpConfiguration;
	}
	
	/**
	 * Orders by weight ascending, so weight 1 sorts before weight 5. A null weight on either side
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(V3IdpConfiguration other) 
	{	
		return this.weight.compareTo(other.weight);
	}
}
