/*
 * Brings a Jira account in line with the data from a SAML login and returns it together with a
 * flag saying whether anything changed. For an unknown principal it creates the user if creation
 * is enabled, adds groups without removing any, and optionally assigns service desk organizations.
 * For a known principal it reloads the account by userid; if that account was made by SAML or
 * updating existing users is enabled, it reactivates it, updates its details and syncs groups and
 * organizations. All account writes go through UserModificator, and organizations go through the
 * assigner supplied by OrganizationAssignerWrapper.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraUtil;
import com.priritor.atlasplugins.samlsso.jira.UserModificator;
import com.priritor.atlasplugins.samlsso.jira.UserModificatorException;
import com.priritor.atlasplugins.samlsso.jira.servicedesk.OrganizationAssigner;
import com.priritor.atlasplugins.samlsso.jira.servicedesk.OrganizationAssignerWrapper;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractUserPreparator;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.UserPreparationException;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import java.security.Principal;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraUserPreparator extends AbstractUserPreparator
{
	private final static Logger logger = LoggerFactory.getLogger(JiraUserPreparator.class);
	private final UserModificator userModificator;
	private final UserManager jiraUserManager;
	private final OrganizationAssignerWrapper organizationAssignerWrapper;
	private final SamlSsoService samlSsoService;

	@Autowired
	public JiraUserPreparator(PluginConfiguration pluginConfiguration,
			UserModificator userModificator, JiraUtil jiraUtil, SamlSsoService samlSsoService,
			OrganizationAssignerWrapper organizationAssignerWrapper,
			@JiraImport UserManager jiraUserManager, ReadOnlyModeDetector readOnlyModeDetector)
	{
		super(pluginConfiguration, readOnlyModeDetector);
		this.userModificator = userModificator;
		this.jiraUserManager = jiraUserManager;
		this.samlSsoService = samlSsoService;
		this.organizationAssignerWrapper = organizationAssignerWrapper;
	}

	@Override
	public PrincipalAndModified doPrepareUser(Principal user, String userid, String fullName, String emailAddress,
			Collection<String> groups, boolean enableUserCreation, boolean enableUserReactivation,
			boolean updateExisting, boolean removeFromGroups, boolean addNonExistingGroups,
			long directoryId, boolean sdCustomer, Collection<String> organizations, 
			boolean addNonExistingOrganizations,
			LoginInformation loginInformation, AuthenticationTracker tracker) throws UserPreparationException
	{// Prepare user in JIRA
		boolean modified = false;
		ApplicationUser userToWorkOn;
		// A null principal means no Jira account exists yet for this login.
		if (user == null) // Didn't find principal
		{
			if (!enableUserCreation)
			{
				tracker.add(logger, Level.INFO, "Creating new users is disabled, " + "not creating {}", userid);
				// Callers receive null here instead of a PrincipalAndModified.
				return null;
			}

			logger.info("Creating user {}", userid);
			// try to create user
			try
			{
				userToWorkOn = userModificator.createUser(userid, fullName, emailAddress, directoryId,
						tracker);
				// A new account only receives groups; removeFromGroups is deliberately passed as
				// false.
				userModificator.updateUserGroups(userToWorkOn, groups, false, addNonExistingGroups, tracker);
				if (organizations != null)
				{
					// The assigner is obtained from the wrapper at each use rather than held in a
					// field.
					OrganizationAssigner organizationAssigner = organizationAssignerWrapper.get(tracker);
					organizationAssigner.assign(userToWorkOn, organizations, addNonExistingOrganizations, tracker);
				}
				// A newly created user always counts as modified, whatever the group and
				// organization steps did.
				modified = true;
				tracker.setCreatedUser(true);
			}
			catch (UserModificatorException e)
			{
				// Only UserModificatorException is wrapped here; updateUserGroups reports its
				// problems through the tracker instead of throwing.
				throw new UserPreparationException(e, tracker);
			}
		}
		else
		// user already found in jira database
		{
			// The account is reloaded by userid rather than taken from the principal, and a failed
			// lookup aborts preparation.
			userToWorkOn = jiraUserManager.getUserByName(userid);
			if (userToWorkOn == null)
				throw new UserPreparationException("User with username " + userid + " is null but should not", tracker);
			// if we are not dealing with a user created with this SAML plugin,
			// we define ourselves not responsible for removing groups
			boolean reallyRemoveFromGroups = removeFromGroups && userModificator.isSAMLUser(userToWorkOn);
			if (removeFromGroups && !reallyRemoveFromGroups)
				tracker.add(logger, Level.DEBUG, "Not removing any groups because this is not a SAML-created user");

			// Accounts not created by SAML are changed only when updateExisting is set; otherwise
			// the user is returned unchanged with modified false.
			if (userModificator.isSAMLUser(userToWorkOn) || updateExisting)
			{
				if (enableUserReactivation)
				{
					// enableUser returns false for an already active account, so reactivation
					// marks the result modified only when it actually happened.
					if (userModificator.enableUser(userToWorkOn, tracker))
						modified = true;
				}
				else
					tracker.add(logger, Level.DEBUG, "Reactivating inactive users is disabled for this IdP, "
							+ "not doing it for user {}", userToWorkOn.getUsername());
				// Each step that reports a change sets modified, and none of them resets it.
				if (userModificator.updateUser(userid, fullName, emailAddress, tracker))
					modified = true;
				if (userModificator.updateUserGroups(userToWorkOn, groups, reallyRemoveFromGroups, addNonExistingGroups,
						tracker))
					modified = true;

				// A null collection skips organization handling; organization assignment never
				// affects the modified flag.
				if (organizations != null)
				{
					tracker.add(logger, Level.DEBUG, "assigning {} organizations ", organizations.size());

					OrganizationAssigner organizationAssigner = organizationAssignerWrapper.get(tracker);
					organizationAssigner.assign(userToWorkOn, organizations, addNonExistingOrganizations, tracker);
				}
			}
		}

		PrincipalAndModified returnValue = new PrincipalAndModified();
		returnValue.principal = userToWorkOn;
		returnValue.modified = modified;

		return returnValue;
	}
}
