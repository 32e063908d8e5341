/*
 * Wraps one SamlIdpConfigurationData and answers the SAMLWrapperIdpConfiguration queries from it
 * while an identity provider runs. Most getters read the wrapped data object on every call, so
 * edits made to that object after construction show through them. The attribute transformer map is
 * the exception: it is built once in the constructor from the attribute transformation settings
 * and organizationsForNewSdCustomers. Some list getters return read-only views or copies, while
 * others hand back the stored list itself, which callers can then change.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds and provides the idp configuration data for an idp when it is running.
 */
public class SamlRunningIdPConfiguration extends CommonRunningIdpConfiguration implements SAMLWrapperIdpConfiguration
{
	private static final Logger logger = LoggerFactory.getLogger(SamlRunningIdPConfiguration.class);
	/**
	 * Held by reference, not copied, so the getters reflect later changes to this object.
	 */
	private final SamlIdpConfigurationData samlIdpConfigurationData;
	/**
	 * Built once during construction; later edits to the data's attributeTransformations or
	 * organizations do not change it.
	 */
	private final Map<String, AttributeTransformer> attributeTransformerMap;

	/**
	 * Passes the data and the optional user adapter to the parent, then builds the transformer map
	 * with applicationPrefix as the profile prefix and empty maps for every drop and remove
	 * filter. If organizationsForNewSdCustomers is null or empty, no static value is added.
	 * Otherwise the list itself goes under "JIRA.ATTR_ORGANIZATIONS"; for example, organizations
	 * [a, b] give the static values {JIRA.ATTR_ORGANIZATIONS=[a, b]}.
	 */
	public SamlRunningIdPConfiguration(SamlIdpConfigurationData samlIdpConfigurationData,
			String applicationPrefix, @Nullable AtlasUserAdapter atlasUserAdapter)
	{
		super(samlIdpConfigurationData, atlasUserAdapter);
		this.samlIdpConfigurationData = samlIdpConfigurationData;

		Map<String, List<String>> staticValues = new HashMap<>();
		if (!CollectionUtil.isNullOrEmpty(samlIdpConfigurationData.organizationsForNewSdCustomers))
		{
			staticValues.put("JIRA.ATTR_ORGANIZATIONS", samlIdpConfigurationData.organizationsForNewSdCustomers);
		}
		this.attributeTransformerMap = new AttributeTransformationConfigTranslator(
				samlIdpConfigurationData.attributeTransformations).withProfilePrefix(applicationPrefix)
				.withAddTheseStaticValues(staticValues).withDropAllIfValuesDontMatchAnyOfThese(
						Collections.emptyMap()).withRemoveValuesMatchingAnyOfThese(
						Collections.emptyMap()).withDropAllIfValuesDontMatchAnyOfThese(
						Collections.emptyMap()).withAtlasUserAdapter(atlasUserAdapter)
				.translate();
		// The guard keeps the JSON serialization of this whole object from running unless debug
		// output is enabled.
		if (logger.isDebugEnabled())
		{
			logger.debug("Loaded Idp Configuration: {}",
					Utils.asJsonString(this));
		}
	}

	/**
	 * A null group list yields an empty list. Otherwise the result is a read-only view of the
	 * stored list, so it reflects later changes to that list.
	 */
	public List<String> getDefaultUserGroups()
	{
		if (samlIdpConfigurationData.groupsForNewUsers == null)
		{
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(samlIdpConfigurationData.groupsForNewUsers);
	}

	/**
	 * Uses the same null handling and read-only view as getDefaultUserGroups, applied to
	 * groupsForNewSdCustomers.
	 */
	public List<String> getDefaultSDCustomerGroups()
	{
		if (samlIdpConfigurationData.groupsForNewSdCustomers == null)
		{
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(samlIdpConfigurationData.groupsForNewSdCustomers);
	}

	public String getRequestUrlOverride()
	{
		return samlIdpConfigurationData.requestUrlOverride;
	}

	public String getPostBindingURL()
	{
		return samlIdpConfigurationData.postBindingURL;
	}

	public String getPostBindingLogoutURL()
	{
		return samlIdpConfigurationData.postBindingLogoutURL;
	}

	public String getRedirectBindingURL()
	{
		return samlIdpConfigurationData.redirectBindingURL;
	}

	public String getRedirectBindingLogoutURL()
	{
		return samlIdpConfigurationData.redirectBindingLogoutURL;
	}

	@Override
	public boolean isUseUrlFromRequest()
	{
		return samlIdpConfigurationData.useUrlFromRequest;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it changes the configuration.
	 */
	public List<String> getCertificatePEMs()
	{
		return samlIdpConfigurationData.certificates;
	}

	/**
	 * True for POST and REDIRECT, and also when the field is null, since only DISABLE compares
	 * equal here.
	 */
	public boolean isSingleLoutoutEnabled()
	{
		return samlIdpConfigurationData.selectedLogoutBinding !=
				SamlIdpConfigurationData.LogoutBinding.DISABLE;
	}

	/**
	 * Returns the same idpId value as getIdpId.
	 */
	public String getEntityId()
	{
		return samlIdpConfigurationData.idpId;
	}

	/**
	 * Builds a new copy on each call, so callers may change it without touching the configuration.
	 * A null acceptedIssuers in the data makes the ArrayList constructor throw a
	 * NullPointerException.
	 */
	@Nonnull
	public List<String> getAcceptedIssuers()
	{
		return new ArrayList<>(samlIdpConfigurationData.acceptedIssuers);
	}

	@Override
	public String getIdpId()
	{
		return samlIdpConfigurationData.idpId;
	}

	public String getRelayStateParameterName()
	{
		return samlIdpConfigurationData.relayStateParameterName;
	}

	public boolean isSignRequests()
	{
		return samlIdpConfigurationData.signRequests;
	}

	public SAMLWrapper.Binding getSelectedLoginBinding()
	{
		return samlIdpConfigurationData.selectedLoginBinding;
	}

	public boolean isAcceptUnsignedLogoutResponse()
	{
		return samlIdpConfigurationData.acceptUnsignedLogoutResponse;
	}

	public boolean isSignLogoutResponse()
	{
		return samlIdpConfigurationData.signLogoutResponse;
	}

	/**
	 * Maps the three-valued setting onto a binding: REDIRECT gives REDIRECT, while POST, DISABLE
	 * and a null field all give POST. Check isSingleLoutoutEnabled before treating the result as
	 * an active logout binding.
	 */
	public SAMLWrapper.Binding getSelectedLogoutBinding()
	{
		if (samlIdpConfigurationData.selectedLogoutBinding ==
				SamlIdpConfigurationData.LogoutBinding.REDIRECT)
		{
			return SAMLWrapper.Binding.REDIRECT;
		}
		else // POST, also when logout is disabled
		{
			return SAMLWrapper.Binding.POST;
		}
	}

	public SAMLWrapper.NameIdFormat getNameIdFormatInRequest()
	{
		return samlIdpConfigurationData.nameIdFormatInRequest;
	}

	public boolean isAcceptUnsignedLogoutRequest()
	{
		return samlIdpConfigurationData.acceptUnsignedLogoutRequest;
	}

	public boolean isAcceptLogoutRequestWithoutSessionIndex()
	{
		return samlIdpConfigurationData.acceptLogoutRequestWithoutSessionIndex;
	}

	public boolean isSendLogoutResponseAfterLogoutRequest()
	{
		return samlIdpConfigurationData.sendLogoutResponseAfterLogoutRequest;
	}

	public SAMLWrapperIdpConfiguration.AuthnContextComparisonType getAuthnContextComparisonType()
	{
		return samlIdpConfigurationData.authnContextComparisonType;
	}

	/**
	 * This getter and getAuthnContextDeclRefs return the stored lists directly rather than views
	 * or copies.
	 */
	public List<String> getAuthnContextClassRefs()
	{
		return samlIdpConfigurationData.authnContextClassRefs;
	}

	public List<String> getAuthnContextDeclRefs()
	{
		return samlIdpConfigurationData.authnContextDeclRefs;
	}

	public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse()
	{
		return samlIdpConfigurationData.protocolBindingOfResponse;
	}

	/**
	 * Backed by denyMessagesSignedWithExpiredCertificates, which defaults to true in the data
	 * class.
	 */
	public boolean isCheckCertificateValidity()
	{
		return samlIdpConfigurationData.denyMessagesSignedWithExpiredCertificates;
	}

	public boolean isValidateAudience()
	{
		return samlIdpConfigurationData.isValidateAudience;
	}

	public boolean isValidateDestination()
	{
		return samlIdpConfigurationData.isValidateDestination;
	}

	@Override
	public boolean isEnableUserReactivation()
	{
		return samlIdpConfigurationData.enableUserReactivation;
	}

	public boolean isAddNonExistingGroups()
	{
		return samlIdpConfigurationData.addNonExistingGroups;
	}

	public boolean isRemoveFromGroups()
	{
		return samlIdpConfigurationData.removeFromGroups;
	}

	public boolean isAddNonExistingOrganizations()
	{
		return samlIdpConfigurationData.addNonExistingOrganizations;
	}

	public boolean isEnableUserCreation()
	{
		return samlIdpConfigurationData.enableUserCreation;
	}

	public boolean isEnableUserRenaming()
	{
		return samlIdpConfigurationData.enableUserRenaming;
	}

	/**
	 * Unboxes the stored Long, so a null directoryIdForNewUsers throws a NullPointerException
	 * here.
	 */
	public long getDirectoryIdForNewUsers()
	{
		return samlIdpConfigurationData.directoryIdForNewUsers;
	}

	public boolean isUpdateExisting()
	{
		return samlIdpConfigurationData.updateExisting;
	}

	public String getPostBindingLogoutResponseURL()
	{
		return samlIdpConfigurationData.postBindingLogoutResponseURL;
	}

	public String getRedirectBindingLogoutResponseURL()
	{
		return samlIdpConfigurationData.redirectBindingLogoutResponseURL;
	}

	@Override
	public String getFindByAttributeName()
	{
		return samlIdpConfigurationData.findByAttributeName;
	}

	/**
	 * Returns a read-only view over the map built in the constructor; the transformer objects
	 * inside are the same instances, not copies.
	 */
	public Map<String, AttributeTransformer> getAttributeTransformerMap()
	{
		return Collections.unmodifiableMap(attributeTransformerMap);
	}

	/**
	 * Returns a read-only view of the data's list; Collections.unmodifiableList throws a
	 * NullPointerException if attributeTransformations is null.
	 */
	public List<AttributeTransformationConfig> getAttributeTransformationConfigs()
	{
		return Collections.unmodifiableList(samlIdpConfigurationData.attributeTransformations);
	}

	public SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned()
	{
		return samlIdpConfigurationData.wantAssertionsSigned;
	}

	public SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned()
	{
		return samlIdpConfigurationData.authnRequestsSigned;
	}

	public boolean isIncludeSigningCertificateInMetadata()
	{
		return samlIdpConfigurationData.includeSigningCertificateInMetadata;
	}

	public boolean isIncludeEncryptionCertificateInMetadata()
	{
		return samlIdpConfigurationData.includeEncryptionCertificateInMetadata;
	}

	public boolean isIncludeLogoutUrlInMetadata()
	{
		return samlIdpConfigurationData.includeLogoutUrlInMetadata;
	}

	public boolean isIncludeUrlInRelayState()
	{
		return samlIdpConfigurationData.includeUrlInRelayState;
	}

	public boolean isForceAuthenticationForAdditionalAuthentication()
	{
		return samlIdpConfigurationData.forceAuthenticationForAdditionalAuthentication;
	}

	public boolean isUsingMetadataXml()
	{
		return samlIdpConfigurationData.useMetadataxml;
	}

	public boolean isMetadataAutoReloadEnabled()
	{
		return samlIdpConfigurationData.autoReloadMetadata;
	}

}
