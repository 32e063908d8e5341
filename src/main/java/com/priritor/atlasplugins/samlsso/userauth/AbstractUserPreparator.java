/*
 * Turns the attributes of a SAML login into the user data that subclasses apply to the user store.
 * prepareUser looks up the IdP's configuration and stops early, without changes, when user update
 * is off or the application is read-only. Otherwise it resolves the user id, full name, email,
 * target groups and, for ServiceDesk customers, organizations, then hands everything to
 * doPrepareUser. resolveUserId and resolveEmailAddress read the same per-IdP configuration and
 * record what they find on the tracker. Missing configuration and unreadable attribute templates
 * end as exceptions carrying the tracker.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.FieldCombiner;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.security.Principal;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUserPreparator implements UserPreparator
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractUserPreparator.class);

	private final PluginConfiguration pluginConfiguration;
	private final ReadOnlyModeDetector readOnlyModeDetector;

	public AbstractUserPreparator (PluginConfiguration pluginConfiguration,
								   ReadOnlyModeDetector readOnlyModeDetector) {

		this.pluginConfiguration = pluginConfiguration;
		this.readOnlyModeDetector = readOnlyModeDetector;
	}

	@Override
	public PrincipalAndModified prepareUser(String userid, Principal user,
			LoginInformation loginInformation, boolean sdCustomer, AuthenticationTracker tracker)
			throws SamlAuthenticationException {

		String idp = loginInformation.getIdp();
		IdpConfiguration idpConfig = pluginConfiguration.getIdpConfiguration(idp);
		// This check comes first because every later step reads fields of this configuration.
		if (idpConfig == null)
		{
			throw new UserPreparationException("no config found for IdP " + idp, tracker);
		}
		
		// This check comes before the read-only check, so with updates off nothing is written to
		// the tracker. Both early returns hand back the given principal unchanged, with modified
		// set to false.
		if (idpConfig.enableUserUpdate == false) {
		
			logger.debug("User update is disabled, so the user won't be created or updated.");
			PrincipalAndModified retValue = new PrincipalAndModified();
			retValue.modified = false;
			retValue.principal = user;
			return retValue;
		}
		
		// in read-only mode, we won't update the user
		if (readOnlyModeDetector.isReadOnlyMode()) {
			
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "User modification is disabled in ReadOnly-mode.");
			PrincipalAndModified retValue = new PrincipalAndModified();
			retValue.modified = false;
			retValue.principal = user;
			return retValue;
		}

		// A caller that already knows the user id skips resolution. Otherwise resolveUserId runs
		// and also records the id on the tracker.
		if (userid == null) {
			userid = resolveUserId(loginInformation, tracker);
		}

		String fullName;
		try
		{
			// fullnameAttribute is a template that FieldCombiner fills from the SAML attributes. A
			// ParseException from a bad template becomes a UserPreparationException.
			fullName = FieldCombiner.replaceFields(idpConfig.fullnameAttribute, loginInformation.getAttributes());
		}
		catch (ParseException e)
		{
			throw new UserPreparationException("Parsing fullname attribute failed", e, tracker);
		}
		tracker.setFullName(fullName);

		String emailAddress;
		try
		{
			emailAddress = FieldCombiner.replaceFields(idpConfig.emailAttribute, loginInformation.getAttributes());
		}
		catch (ParseException e)
		{
			throw new UserPreparationException("Parsing email attribute failed", e, tracker);
		}
		tracker.setEmailAddress(emailAddress);

		// build the list of SAML-Groups that should be in the user
		Set<String> groupSet = new HashSet<String>();

		// The configured default groups seed the set, and which list is used depends on whether
		// the login is a ServiceDesk customer.
		if (sdCustomer) {
			groupSet.addAll(idpConfig.groupsForNewSdCustomers);
		}
		else 
		{
			groupSet.addAll(idpConfig.groupsForNewUsers);
		}

		String groupAttribute = idpConfig.groupAttribute;
		// With no group attribute configured, or no values for it in the response, only the
		// default groups remain.
		if (groupAttribute != null && !groupAttribute.isEmpty())
		{
			List<String> groupsInResponse = loginInformation.getAttributeValues(groupAttribute);
			if (groupsInResponse != null)
			{
				for (String groupName : groupsInResponse)
				{
					// Lowercasing happens before the transformation, so the regexes must match the
					// lowercased name; for example, 'Admins' is tested as 'admins'.
					if (idpConfig.lowercaseConvertGroups)
					{
						groupName = groupName.toLowerCase();
					}
					RegexAndReplacementResult regexAndReplacementResult =
							RegexAndReplacement.apply(groupName, idpConfig.groupTransformations);
					// A matched name is replaced by its transformed form. An unmatched name is
					// kept as it arrived, or dropped when skipUntransformedGroups is set. Because
					// this is a set, a name that arrives twice or equals a default group is held
					// only once.
					if (regexAndReplacementResult.isMatched())
					{
						groupSet.add(regexAndReplacementResult.getReplacement());
						tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Transformed group name from SAML-Response from {} to {}", groupName, regexAndReplacementResult.getReplacement());
					}
					else
					{
						if (idpConfig.skipUntransformedGroups)
						{
							tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Group name {} did not match any transformation regex, not adding it", groupName);
						}
						else
						{
							groupSet.add(groupName);
						}
					}
				}
			}
		}

		// build the list of SAML-Organizations that should be in the user
		Set<String> organizationSet = new HashSet<String>();
		// Organizations are gathered only for ServiceDesk customers, so other logins always pass
		// an empty set. Unlike group names, organization names are never lowercased.
		if (sdCustomer) {
			organizationSet.addAll(idpConfig.organizationsForNewSdCustomers);
			
			String organizationAttribute = idpConfig.organizationAttribute;
			if (organizationAttribute != null && !organizationAttribute.isEmpty())
			{
				List<String> organizationsInResponse = loginInformation.getAttributeValues(organizationAttribute);
				if (organizationsInResponse != null)
				{
					for (String organizationName : organizationsInResponse)
					{
						RegexAndReplacementResult regexAndReplacementResult =
								RegexAndReplacement.apply(organizationName, idpConfig.organizationTransformations);
						if (regexAndReplacementResult.isMatched())
						{
							organizationSet.add(regexAndReplacementResult.getReplacement());
							tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Transformed organization name from SAML-Response from {} to {}", organizationName, regexAndReplacementResult.getReplacement());
						}
						else
						{
							if (idpConfig.skipUntransformedOrganizations)
							{
								tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Organization name {} did not match any transformation regex, not adding it", organizationName);
							}
							else
							{
								organizationSet.add(organizationName);
							}
						}
					}
				}
			}
		}
		
		// -1 when no directory for new users is configured
		long directoryForNewUsers = idpConfig.directoryIdForNewUsers == null ?-1L : idpConfig.directoryIdForNewUsers.longValue();
		
		return doPrepareUser(user, userid, fullName, emailAddress, groupSet,
				idpConfig.enableUserCreation, idpConfig.enableUserReactivation, 
				idpConfig.updateExisting, idpConfig.removeFromGroups, 
				idpConfig.addNonExistingGroups, directoryForNewUsers, sdCustomer, 
				organizationSet, idpConfig.addNonExistingOrganizations, loginInformation, tracker);
	}

	/**
	 * Receives the values gathered by prepareUser together with the IdP's flags, and its result is
	 * exactly what prepareUser returns.
	 */
	public abstract PrincipalAndModified doPrepareUser(Principal user, String userid, String fullName,
			String emailAddress, Collection<String> groupSet, boolean enableUserCreation,
			boolean enableUserReactivation, boolean updateExisting, boolean removeFromGroups, boolean addNonExistingGroups, 
			long directoryForNewUsers, boolean sdCustomer, Collection<String> organizationSet,
			boolean updateOrganizationsFromSaml, LoginInformation loginInformation, AuthenticationTracker tracker) throws UserPreparationException;


	@Override
	public String resolveUserId (LoginInformation loginInformation, AuthenticationTracker tracker)
			throws SamlAuthenticationException
	{
		IdpConfiguration idpConfig = pluginConfiguration.getIdpConfiguration(loginInformation.getIdp());
		String userid;
		if (idpConfig == null)
		{
			throw new LoginHandlerException("No IdPConfiguration found for " + loginInformation.getIdp(), tracker);
		}

		// The id can come from three sources: the NameID directly, the NameID when no attribute
		// template is set, or the filled attribute template. Only the last two go through the
		// transformations and lowercasing below.
		if (idpConfig.useridMatchesNameId)
		{
			userid = loginInformation.getNameId();
			if (userid == null) {
				throw new SamlAuthenticationException("userid from NameID is null", tracker);
			}
		}
		else
		{
			String useridAttribute = idpConfig.useridAttribute;
			if (useridAttribute == null || useridAttribute.trim().isEmpty())
			{
				userid = loginInformation.getNameId();
				if (userid == null) {
					throw new SamlAuthenticationException("userid from NameID is null", tracker);
				}
			}
			else
			{
				try
				{
					userid = FieldCombiner.replaceFields(useridAttribute, loginInformation.getAttributes());
				}
				catch (ParseException e)
				{
					throw new UserPreparationException("Parsing userid attribute failed", e, tracker);
				}
				if (userid == null)
				{
					throw new SamlAuthenticationException("no UserID found in attribute " + useridAttribute + " or " + useridAttribute + " is not present.", tracker);
				}
			}

			RegexAndReplacementResult regexAndReplacementResult =
					RegexAndReplacement.apply(userid, idpConfig.useridTransformations);
			// When no transformation matches, the id stays as resolved.
			if (regexAndReplacementResult.isMatched())
			{
				tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Transformed userid from {} to {}", userid, regexAndReplacementResult.getReplacement());
				userid = regexAndReplacementResult.getReplacement();
			}
			// Here lowercasing runs after the transformation, the reverse of the group order, so
			// 'JDoe' is transformed first and lowercased afterwards.
			if (idpConfig.lowercaseConvert)
			{
				userid = userid.toLowerCase();
			}
		}

		// The final id is recorded on the tracker before it is returned.
		tracker.setUserId(userid);
		return userid;
	}

	@Override
	public String resolveEmailAddress (LoginInformation loginInformation, AuthenticationTracker tracker)
			throws SamlAuthenticationException
	{
		IdpConfiguration idpConfig = pluginConfiguration.getIdpConfiguration(loginInformation.getIdp());
		String email;
		if (idpConfig == null)
		{
			throw new LoginHandlerException("No IdPConfiguration found for " + loginInformation.getIdp(), tracker);
		}
		String emailAttribute = idpConfig.emailAttribute;
		// Without an email attribute, the resolved user id is used as the email, and resolveUserId
		// throws first if that id is missing.
		if (emailAttribute == null || emailAttribute.trim().isEmpty())
		{
			email = resolveUserId(loginInformation, tracker);
		}
		else
		{
			try
			{
				email = FieldCombiner.replaceFields(emailAttribute, loginInformation.getAttributes());
			}
			catch (ParseException e)
			{
				throw new UserPreparationException("Parsing emailAttribute failed", e, tracker);
			}
		}
		// A template that fills to null ends in a SamlAuthenticationException rather than a null
		// return.
		if (email == null)
		{
			throw new SamlAuthenticationException("No email address found in attribute " + emailAttribute + " or " + emailAttribute + " is not present.", tracker);
		}
		tracker.setUserId(email);
		return email;
	}
}
