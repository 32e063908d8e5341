/*
 * Holds one identity provider's version 3 settings as public fields for JAXB and Jackson binding.
 * These include login and logout endpoints and bindings, certificates, attribute names, user
 * provisioning flags and metadata sources. The copy constructor copies another instance, and
 * migrateToNewerModelVersion builds the V4IdpConfiguration equivalent. During migration, a logout
 * binding with no matching logout URL is switched to DISABLE. compareTo orders providers by
 * weight.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V3IdpConfiguration implements Comparable<V3IdpConfiguration>, VersionedIdPConfiguration {

		/**
		 * Migration converts a value to the V4 enum by its name, so the V4 enum must contain a
		 * constant of the same name, otherwise valueOf throws.
		 */
		public enum LogoutBinding {
			POST, REDIRECT, DISABLE
		}

		/**
		 * Stays null until stored data or a copy supplies an ID.
		 */
		public Integer id = null;
		/**
		 * Used by compareTo, so it must be non-null on every instance that gets sorted.
		 */
		public Integer weight;
		public String name;
		public String description;

		public String postBindingURL;
		public String postBindingLogoutURL;
		public String redirectBindingURL;
		public String redirectBindingLogoutURL;

		public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
		/**
		 * Starts as DISABLE, so logout through this provider is off unless a binding is chosen.
		 */
		public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;

		public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;

		public String entityId;
		@XmlElementWrapper(name = "certificates")
		@XmlElement(name = "certificate")
		public List<String> certificates = new ArrayList<String>();
		public boolean useridMatchesNameId = true;
		public String relayStateParameterName = "RelayState";
		public String useridAttribute = null;
		public String fullnameAttribute = null;
		public String emailAttribute = null;
		public String groupAttribute = null;
		public AuthenticationAttribute authenticationAttribute = AuthenticationAttribute.USERNAME;
		/**
		 * A map with only a wrapper element name. Its XML shape is left to JAXB's default map
		 * handling.
		 */
		@XmlElementWrapper(name = "additionalAttributes")
		public Map<String, String> additionalAttributes = new HashMap<>();
		@XmlElementWrapper(name = "groupsForNewUsers")
		@XmlElement(name = "groupForNewUsers")
		public List<String> groupsForNewUsers = new ArrayList<String>();
		@XmlElementWrapper(name = "groupsForNewSdCustomers")
		@XmlElement(name = "groupForNewSdCustomers")
		public List<String> groupsForNewSdCustomers = new ArrayList<String>();
		public String useridTransformationRegex;
		public String useridTransformationReplacement;
		/**
		 * Defaults to directory ID 1.
		 */
		public Long directoryIdForNewUsers = 1l;

		public boolean removeFromGroups = false;
		public boolean updateExisting = false;
		public boolean enableUserUpdate = false;
		public boolean lowercaseConvert = false;
		public boolean lowercaseConvertGroups = false;
		public boolean signRequests = true;

		public String metadataurl;
		public String metadataxml;
		public boolean metadataignorecert;
		public boolean useMetadataxml = false;

		public boolean acceptUnsignedLogoutResponse = true;
		public boolean acceptUnsignedLogoutRequest = false;
		public boolean acceptLogoutRequestWithoutSessionIndex = false;


		@XmlElementWrapper(name = "attributeMapping")
		public HashMap<String, String> attributeMapping = new HashMap<String, String>();
		public boolean includeProtocolBindingInRequest = true;
		/**
		 * Not copied by the copy constructor and not carried into V4 by migration.
		 */
		public String frontendId = null;

		public V3IdpConfiguration() {
			super();
		}

		/**
		 * certificates and attributeMapping are copied into new collections, and
		 * additionalAttributes is added into this instance's own new map. All other fields are
		 * plain assignments.
		 */
		public V3IdpConfiguration(V3IdpConfiguration other) {
			this.id = other.id;
			this.weight = other.weight;
			this.name = other.name;
			this.description = other.description;
			this.postBindingURL = other.postBindingURL;
			this.postBindingLogoutURL = other.postBindingLogoutURL;
			this.redirectBindingURL = other.redirectBindingURL;
			this.redirectBindingLogoutURL = other.redirectBindingLogoutURL;
			this.selectedLoginBinding = other.selectedLoginBinding;
			this.selectedLogoutBinding = other.selectedLogoutBinding;
			this.nameIdFormatInRequest = other.nameIdFormatInRequest;
			this.entityId = other.entityId;
			this.certificates = new ArrayList<String>();
			this.certificates.addAll(other.certificates);
			this.relayStateParameterName = other.relayStateParameterName;
			this.useridMatchesNameId = other.useridMatchesNameId;
			this.useridAttribute = other.useridAttribute;
			this.fullnameAttribute = other.fullnameAttribute;
			this.emailAttribute = other.emailAttribute;
			this.groupAttribute = other.groupAttribute;
			this.acceptUnsignedLogoutResponse = other.acceptUnsignedLogoutResponse;
			this.acceptUnsignedLogoutRequest = other.acceptUnsignedLogoutRequest;
			this.acceptLogoutRequestWithoutSessionIndex = other.acceptLogoutRequestWithoutSessionIndex;
			this.authenticationAttribute = other.authenticationAttribute;
			this.additionalAttributes.putAll(other.additionalAttributes);
			// These two lists are assigned by reference, so the copy and other share them and a
			// change through either shows in both.
			this.groupsForNewUsers = other.groupsForNewUsers;
			this.groupsForNewSdCustomers = other.groupsForNewSdCustomers;
			this.useridTransformationRegex = other.useridTransformationRegex;
			this.useridTransformationReplacement = other.useridTransformationReplacement;
			this.directoryIdForNewUsers = other.directoryIdForNewUsers;
			this.removeFromGroups = other.removeFromGroups;
			this.updateExisting = other.updateExisting;
			this.enableUserUpdate = other.enableUserUpdate;
			this.lowercaseConvert = other.lowercaseConvert;
			this.lowercaseConvertGroups = other.lowercaseConvertGroups;
			this.signRequests = other.signRequests;
			this.includeProtocolBindingInRequest = other.includeProtocolBindingInRequest;
			this.metadataurl = other.metadataurl;
			this.metadataxml = other.metadataxml;
			this.metadataignorecert = other.metadataignorecert;
			this.useMetadataxml = other.useMetadataxml;
			this.attributeMapping = new HashMap<String, String>();
			this.attributeMapping.putAll(other.attributeMapping);


		}

	@Override
	public V4IdpConfiguration migrateToNewerModelVersion() {
		V4IdpConfiguration idpConfiguration = new V4IdpConfiguration();
		idpConfiguration.id = this.id;
		idpConfiguration.weight = this.weight;
		idpConfiguration.name = this.name;
		idpConfiguration.description = this.description;
		idpConfiguration.postBindingURL = this.postBindingURL;
		idpConfiguration.redirectBindingURL = this.redirectBindingURL;
		idpConfiguration.redirectBindingLogoutURL = this.redirectBindingLogoutURL;
		idpConfiguration.selectedLoginBinding = this.selectedLoginBinding;

		idpConfiguration.postBindingLogoutURL = this.postBindingLogoutURL;
		idpConfiguration.redirectBindingURL = this.redirectBindingURL;
		// A null logout binding maps to DISABLE. Any other value maps to the V4 constant with the
		// same name.
		idpConfiguration.selectedLogoutBinding = this.selectedLogoutBinding == null
				? V4IdpConfiguration.LogoutBinding.DISABLE
				: V4IdpConfiguration.LogoutBinding.valueOf(this.selectedLogoutBinding.name());

		// Fall back to DISABLE when the selected binding has no logout URL
		switch (idpConfiguration.selectedLogoutBinding) {
			// POST with postBindingLogoutURL null or "" becomes DISABLE. POST with a non-empty URL
			// stays POST. DISABLE has no case, so it passes through unchanged.
			case POST:
				if (idpConfiguration.postBindingLogoutURL == null || idpConfiguration.postBindingLogoutURL.isEmpty()) {
					idpConfiguration.selectedLogoutBinding = V4IdpConfiguration.LogoutBinding.DISABLE;
				}
				break;
			// For example, REDIRECT with redirectBindingLogoutURL "" becomes DISABLE.
			case REDIRECT:
				if (idpConfiguration.redirectBindingLogoutURL == null || idpConfiguration.redirectBindingLogoutURL.isEmpty()) {
					idpConfiguration.selectedLogoutBinding = V4IdpConfiguration.LogoutBinding.DISABLE;
				}
				break;
		}

		idpConfiguration.nameIdFormatInRequest = this.nameIdFormatInRequest;
		idpConfiguration.entityId = this.entityId;
		// Certificates and attributeMapping get new containers, so editing the V4 collections does
		// not affect this object.
		idpConfiguration.certificates = new ArrayList<>();
		idpConfiguration.certificates.addAll(this.certificates);
		idpConfiguration.relayStateParameterName = this.relayStateParameterName;
		idpConfiguration.useridMatchesNameId = this.useridMatchesNameId;
		idpConfiguration.useridAttribute = this.useridAttribute;
		idpConfiguration.fullnameAttribute = this.fullnameAttribute;
		idpConfiguration.emailAttribute = this.emailAttribute;
		idpConfiguration.groupAttribute = this.groupAttribute;
		// Entries are added into the map the new V4 object already holds, so this object's map is
		// not shared.
		idpConfiguration.additionalAttributes.putAll(this.additionalAttributes);
		// These lists are passed by reference, so the V3 and V4 objects share them.
		idpConfiguration.groupsForNewUsers = this.groupsForNewUsers;
		idpConfiguration.groupsForNewSdCustomers = this.groupsForNewSdCustomers;
		idpConfiguration.useridTransformationRegex = this.useridTransformationRegex;
		idpConfiguration.useridTransformationReplacement = this.useridTransformationReplacement;
		idpConfiguration.directoryIdForNewUsers = this.directoryIdForNewUsers;
		idpConfiguration.removeFromGroups = this.removeFromGroups;
		idpConfiguration.updateExisting = this.updateExisting;
		idpConfiguration.enableUserUpdate = this.enableUserUpdate;
		idpConfiguration.enableUserCreation = this.enableUserUpdate;
		idpConfiguration.lowercaseConvert = this.lowercaseConvert;
		idpConfiguration.lowercaseConvertGroups = this.lowercaseConvertGroups;
		idpConfiguration.signRequests = this.signRequests;
		idpConfiguration.includeProtocolBindingInRequest = this.includeProtocolBindingInRequest;
		idpConfiguration.metadataurl = this.metadataurl;
		idpConfiguration.metadataxml = this.metadataxml;
		idpConfiguration.metadataignorecert = this.metadataignorecert;
		idpConfiguration.useMetadataxml = this.useMetadataxml;

		idpConfiguration.attributeMapping = new HashMap<>();
		idpConfiguration.attributeMapping.putAll(this.attributeMapping);

		return idpConfiguration;
	}

	@Override
		public int compareTo(V3IdpConfiguration other) {
			return weight.compareTo(other.weight);
		}

	}
