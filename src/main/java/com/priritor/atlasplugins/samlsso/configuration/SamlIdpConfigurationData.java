/*
 * Holds the stored settings of one SAML identity provider as public fields that Jackson reads and
 * writes. Unknown JSON properties are ignored on read, and the field initializers supply the
 * defaults for any property the input leaves out. The copy constructor duplicates another instance
 * field by field after the parent constructor runs, and the no-arg constructor marks the instance
 * as SAML. SamlRunningIdPConfiguration wraps an instance of this class and exposes these fields
 * through getters while the provider runs.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class SamlIdpConfigurationData extends CommonIdpConfigurationData
{
	/**
	 * DISABLE turns single logout off, but the running configuration still reports POST as the
	 * logout binding in that case. Code must therefore check whether single logout is enabled
	 * rather than rely on the binding alone.
	 */
	public enum LogoutBinding
	{
		POST,
		REDIRECT,
		DISABLE
	}
	/**
	 * Stored in metadataReloadStatus, which starts at NONE; this class only sets it from its
	 * initializer or by copying it from another instance.
	 */
	public enum MetadataReloadStatus
	{
		NONE,
		UPDATED,
		ACTUAL,
		FAILED
	}

	//URLs
	public String requestUrlOverride;

	public String postBindingURL;
	public String postBindingLogoutURL;
	public String postBindingLogoutResponseURL;
	public String redirectBindingURL;
	public String redirectBindingLogoutURL;
	public String redirectBindingLogoutResponseURL;

	public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
	public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;
	public SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse = SAMLWrapper.ProtocolBindingOfResponse.SAME_AS_REQUEST;
	public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;

	//certificates
	public List<String> certificates = new ArrayList<>();
	/**
	 * The running configuration reads this as isCheckCertificateValidity, so the stored name and
	 * the getter name differ.
	 */
	public boolean denyMessagesSignedWithExpiredCertificates = true;
	//Attributes
	public String relayStateParameterName = "RelayState";
	public String useridAttribute = null;
	public Map<String,String> attributeMapping = new HashMap<>();
	/**
	 * A null here makes the running configuration's getDirectoryIdForNewUsers throw a
	 * NullPointerException when it unboxes the value to long.
	 */
	public Long directoryIdForNewUsers = 1L;
	public List<String> groupsForNewUsers = new ArrayList<>();
	public List<String> groupsForNewSdCustomers = new ArrayList<>();
	public List<String> organizationsForNewSdCustomers = new ArrayList<>();
	public boolean removeFromGroups = false;
	public boolean addNonExistingGroups = false;
	public boolean addNonExistingOrganizations = false;
	public boolean updateExisting = false;
	public boolean enableUserCreation = false;
	public boolean enableUserRenaming = false;

	public boolean signRequests = true;
	public String metadataurl;
	public String metadataxml;
	public boolean metadataignorecert;
	public boolean useMetadataxml = false;
	public boolean acceptUnsignedLogoutResponse = true;
	public boolean signLogoutResponse = false;
	public boolean acceptUnsignedLogoutRequest = false;
	public boolean autoReloadMetadata = true;
	public long lastMetadataReload = 0;
	public MetadataReloadStatus metadataReloadStatus = MetadataReloadStatus.NONE;
	public String metadataSignatureCertificate;

	public boolean acceptLogoutRequestWithoutSessionIndex = false;
	public boolean sendLogoutResponseAfterLogoutRequest = true;
	public SAMLWrapperIdpConfiguration.AuthnContextComparisonType authnContextComparisonType = SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none;
	public List<String> authnContextClassRefs = new ArrayList<>();
	public List<String> authnContextDeclRefs = new ArrayList<>();
	public List<String> acceptedIssuers = new ArrayList<>();
	public boolean createdFromMetadata = false;

	public boolean isValidateAudience = true;
	public boolean isValidateDestination = false;

	public SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned = SAMLWrapperConfiguration.TrueFalseNone.TRUE;
	public SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned = SAMLWrapperConfiguration.TrueFalseNone.NONE;
	public boolean includeSigningCertificateInMetadata = true;
	public boolean includeEncryptionCertificateInMetadata = false;
	public boolean includeLogoutUrlInMetadata = false;
	public boolean includeUrlInRelayState = false;
	public boolean forceAuthenticationForAdditionalAuthentication = true;

	/**
	 * Copies each field declared in this class from other after the parent constructor has run.
	 * other must not be null. Its attributeMapping, certificates, authnContextClassRefs,
	 * authnContextDeclRefs and acceptedIssuers must not be null either, since putAll and addAll
	 * throw a NullPointerException on a null argument.
	 */
	public SamlIdpConfigurationData(SamlIdpConfigurationData other)
	{
		super(other);
		requestUrlOverride = other.requestUrlOverride;
		postBindingURL = other.postBindingURL;
		postBindingLogoutURL = other.postBindingLogoutURL;
		postBindingLogoutResponseURL = other.postBindingLogoutResponseURL;
		redirectBindingURL = other.redirectBindingURL;
		redirectBindingLogoutURL = other.redirectBindingLogoutURL;
		redirectBindingLogoutResponseURL = other.redirectBindingLogoutResponseURL;
		selectedLoginBinding = other.selectedLoginBinding;
		selectedLogoutBinding = other.selectedLogoutBinding;
		protocolBindingOfResponse = other.protocolBindingOfResponse;
		nameIdFormatInRequest = other.nameIdFormatInRequest;
		// useUrlFromRequest and findByAttributeName (further down) are fields of the parent class,
		// and they are set again here from other.
		useUrlFromRequest = other.useUrlFromRequest;
		// A fresh map means later edits to one instance's mapping do not reach the other; keys and
		// values are strings, so copying the entries is enough.
		attributeMapping = new HashMap<>();
		attributeMapping.putAll(other.attributeMapping);
		// certificates and the three lists copied near the end already hold new empty lists from
		// their initializers, so addAll fills independent copies rather than shared lists.
		certificates.addAll(other.certificates);
		denyMessagesSignedWithExpiredCertificates = other.denyMessagesSignedWithExpiredCertificates;
		relayStateParameterName = other.relayStateParameterName;
		useridAttribute = other.useridAttribute;
		acceptUnsignedLogoutResponse = other.acceptUnsignedLogoutResponse;
		acceptUnsignedLogoutRequest = other.acceptUnsignedLogoutRequest;
		acceptLogoutRequestWithoutSessionIndex = other.acceptLogoutRequestWithoutSessionIndex;
		signLogoutResponse = other.signLogoutResponse;
		findByAttributeName = other.findByAttributeName;
		directoryIdForNewUsers = other.directoryIdForNewUsers;
		// These three assignments reuse the source's list objects, so adding to or removing from
		// one instance's list changes the other's too.
		groupsForNewUsers = other.groupsForNewUsers;
		groupsForNewSdCustomers = other.groupsForNewSdCustomers;
		organizationsForNewSdCustomers = other.organizationsForNewSdCustomers;
		removeFromGroups = other.removeFromGroups;
		updateExisting = other.updateExisting;
		addNonExistingGroups = other.addNonExistingGroups;
		addNonExistingOrganizations = other.addNonExistingOrganizations;
		enableUserCreation = other.enableUserCreation;
		enableUserRenaming = other.enableUserRenaming;
		signRequests = other.signRequests;
		metadataurl = other.metadataurl;
		metadataxml = other.metadataxml;
		metadataignorecert = other.metadataignorecert;
		metadataSignatureCertificate = other.metadataSignatureCertificate;
		useMetadataxml = other.useMetadataxml;
		autoReloadMetadata = other.autoReloadMetadata;
		lastMetadataReload = other.lastMetadataReload;
		metadataReloadStatus = other.metadataReloadStatus;
		createdFromMetadata = other.createdFromMetadata;
		sendLogoutResponseAfterLogoutRequest = other.sendLogoutResponseAfterLogoutRequest;
		authnContextComparisonType = other.authnContextComparisonType;
		authnContextClassRefs.addAll(other.authnContextClassRefs);
		authnContextDeclRefs.addAll(other.authnContextDeclRefs);
		acceptedIssuers.addAll(other.acceptedIssuers);
		isValidateDestination = other.isValidateDestination;
		isValidateAudience = other.isValidateAudience;
		wantAssertionsSigned = other.wantAssertionsSigned;
		authnRequestsSigned = other.authnRequestsSigned;
		includeSigningCertificateInMetadata = other.includeSigningCertificateInMetadata;
		includeEncryptionCertificateInMetadata = other.includeEncryptionCertificateInMetadata;
		includeLogoutUrlInMetadata = other.includeLogoutUrlInMetadata;
		includeUrlInRelayState = other.includeUrlInRelayState;
		forceAuthenticationForAdditionalAuthentication = other.forceAuthenticationForAdditionalAuthentication;
	}

	/**
	 * Field initializers have run by the time this body executes, so a new instance carries all
	 * the defaults above before protocolType is set to SAML.
	 */
	public SamlIdpConfigurationData()
	{
		super();
		protocolType = ProtocolType.SAML;
	}

	/**
	 * Returns this same instance unchanged, not a copy, so a caller that mutates the result
	 * mutates the original.
	 */
	@Override
	public SamlIdpConfigurationData migrateToNewerModelVersion()
	{
		return this;
	}

}
