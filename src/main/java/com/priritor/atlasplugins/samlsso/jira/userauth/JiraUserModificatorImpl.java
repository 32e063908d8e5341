/*
 * Performs the Jira-side account changes needed after a single sign-on login: creating users,
 * updating display name and e-mail, syncing group memberships, activating and deactivating
 * accounts, and telling whether an account was created by SAML. The constructor finds the internal
 * Crowd directory once and keeps its id as the default target for new users; construction fails if
 * none exists. Users created here get the `createdFromSAMLSingleSignOn` extended preference.
 * isSAMLUser reads this preference back, falls back to a Crowd attribute of the same name and then
 * copies the attribute into the preference. Create, update, enable and disable wrap failures in
 * UserModificatorException, while group changes only log failures and go on.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.jira.JiraUtil;
import com.priritor.atlasplugins.samlsso.jira.UserModificator;
import com.priritor.atlasplugins.samlsso.jira.UserModificatorException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraUserModificatorImpl implements UserModificator
{
	private final static Logger logger = LoggerFactory.getLogger(JiraUserModificatorImpl.class);
	private UserUtil userUtil;
	private UserService userService;
	private GroupManager groupManager;
	private CrowdService crowdService;
	private UserPreferencesManager userPreferencesManager;
	/**
	 * Id of the first INTERNAL directory found at construction; the constructor guarantees it is
	 * not null afterwards.
	 */
	private Long directoryId;
	private final UserManager userManager;
	private final JiraUtil jiraUtil;

	@Autowired
	public JiraUserModificatorImpl(@JiraImport CrowdService crowdService, 
			@JiraImport CrowdDirectoryService crowdDirectoryService, 
			@JiraImport UserUtil userUtil,
			@JiraImport GroupManager groupManager, 
			@JiraImport UserService userService,
			@JiraImport UserPreferencesManager userPreferencesManager,
			@JiraImport UserManager userManager,
			JiraUtil jiraUtil) 
	{
		this.crowdService = crowdService;
		this.userUtil = userUtil;
		this.groupManager = groupManager;
		this.userService = userService;
		this.userPreferencesManager = userPreferencesManager;
		this.userManager = userManager;
		this.jiraUtil = jiraUtil;

		// If the instance has no internal directory, the constructor throws, so this component
		// cannot be built at all.
		this.directoryId = findInternalDirectorId(crowdDirectoryService);
		if (directoryId == null)
			throw new NoInternalDirectoryFoundException();
		logger.debug("Inititialized JiraUserModificatorImpl");
	}

	@Override
	public ApplicationUser createUser(String username, String displayName, String emailAddress, Long directoryIdForNewUser, AuthenticationTracker tracker) throws UserModificatorException
	{
		// A null directory id means "use the default", so new users land in the internal directory
		// found by the constructor.
		if (directoryIdForNewUser == null)
		{
			tracker.add(logger, Level.DEBUG, "Using default directory {}", directoryId);
			directoryIdForNewUser = directoryId;
		}

		tracker.add(logger, Level.DEBUG, "Creating {} in directory {}", username, directoryIdForNewUser);
		// The user is created with a null password, no notification e-mail and no application
		// access. The request runs as the user returned by `jiraUtil.findExecutionUser()`.
		UserService.CreateUserRequest req = UserService.CreateUserRequest.withUserDetails(jiraUtil.findExecutionUser(), username, null,
				emailAddress, displayName).inDirectory(directoryIdForNewUser).sendNotification(false)
				.withNoApplicationAccess();
		UserService.CreateUserValidationResult result = userService.validateCreateUser(req);
		if (result.isValid())
			try
			{
				ApplicationUser createdUser = userService.createUser(result);
				ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(createdUser);
				// This marker is what isSAMLUser checks first. If setting it throws, the call ends
				// in UserModificatorException even though the user has already been created.
				pref.setBoolean("createdFromSAMLSingleSignOn", true);
				return createdUser;
			}
			catch (CreateException | PermissionException | AtlassianCoreException e)
			{
				throw new UserModificatorException(e, tracker);
			}
		else
		{
			tracker.add(logger, Level.ERROR, "Validation result is not valid", logger);
			// Every field error is appended on its own line, for example "\nusername: <message>",
			// so the exception text lists all of them.
			StringBuilder errors = new StringBuilder();
			Map<String, String> errorMap = result.getErrorCollection().getErrors();
			for (String key : errorMap.keySet())
			{
				tracker.add(logger, Level.ERROR, "Creating failed: {} {}\u00a0", key, errorMap.get(key));
				errors.append("\n").append(key).append(": ").append(errorMap.get(key));
			}
			throw new UserModificatorException("Creating user failed, validation failed: " + errors.toString(), tracker);
		}
	}


	@Override
	public boolean updateUser(String userid, String newFullName, String newEmailAddress, AuthenticationTracker tracker) throws UserModificatorException
	{
		// The user is looked up again by name, so userid must be a Jira username.
		ApplicationUser appUser = userManager.getUserByName(userid);
		// A user in a read-only directory is left untouched and false is returned, which callers
		// count as "not modified".
		if (!userManager.canUpdateUser(appUser))
		{
			tracker.add(logger, Level.INFO, "User '{}' is read only in this directory " +
					"and won't be updated even though user update is enabled in settings.", appUser.getUsername());
			return false;
		}
		logger.debug("============= UPDATING USER");
		User jiraUser = ApplicationUsers.toDirectoryUser(appUser);

		MutableUser mutableUser = new MutableUser(jiraUser);

		// Only non-null values are applied, so passing null keeps the current e-mail or display
		// name.
		if (newEmailAddress != null)
			mutableUser.setEmailAddress(newEmailAddress);
		if (newFullName != null)
			mutableUser.setDisplayName(newFullName);

		// Crowd is written only when mutableUser reports a change; otherwise the method returns
		// false without any write.
		if (mutableUser.isModified())
		{
			logger.debug("Updating user {}", jiraUser);
			try
			{
				crowdService.updateUser(mutableUser);
				return true;
			}
			catch (Exception e)
			{
				throw new UserModificatorException(e, tracker);
			}
		}
		logger.debug("User {} is not modified", appUser.getUsername());
		return false;
	}

	/**
	 * Syncs the user's memberships towards `groups` and returns true only if at least one add or
	 * remove actually succeeded. Individual failures are logged to the tracker and never thrown.
	 */
	@Override
	public boolean updateUserGroups(ApplicationUser appUser, Collection<String> groups, boolean removeFromGroups,
			boolean addNonExistingGroups, AuthenticationTracker tracker)
	{
		if (!userManager.canUpdateGroupMembershipForUser(appUser))
		{
			tracker.add(logger, Level.WARNING, "Groups for user '{}' are read only in this directory " +
					"and won't be updated even though user update is enabled in settings.", appUser.getUsername());
			return false;
		}
		Collection<String> existingGroups = userUtil.getGroupNamesForUser(appUser.getName());

		Collection<String> groupNamesToAdd = new ArrayList<String>();
		// The groups to add are those in `groups` that `contains` does not find among the user's
		// current group names.
		for (String group : groups)
			if (!existingGroups.contains(group))
				groupNamesToAdd.add(group);

		// Missing groups are created only when addNonExistingGroups is set. A failed creation is
		// only logged, and the add loop below then reports "There is no group" for that name.
		if (addNonExistingGroups)
			for (String groupName : groupNamesToAdd)
			{
				Group group = groupManager.getGroup(groupName);
				if (group == null)
				{
					try
					{
						groupManager.createGroup(groupName);
						tracker.add(logger, Level.INFO, "Created group {}", groupName);
					}
					catch (OperationNotPermittedException | InvalidGroupException | RuntimeException e)
					{
						tracker.add(logger, Level.ERROR, "Creating group {} failed", groupName, e);
					}
				}
			}

		Collection<String> groupNamesToRemove = new ArrayList<String>();
		// Removal uses a case-insensitive match, so a current group "dev" is kept when `groups`
		// contains "Dev".
		for (String existringGroup : existingGroups)
			if (!Utils.containsIgnoreCase(groups, existringGroup))
				groupNamesToRemove.add(existringGroup);

		// The removal list counts here even when removeFromGroups is false. So a user with only
		// extra groups still goes on, and ends with false because nothing is removed.
		if (groupNamesToAdd.isEmpty() && groupNamesToRemove.isEmpty())
		{
			tracker.add(logger, Level.DEBUG, "No group change necessary for {}", appUser.getName());
			return false;
		}

		boolean modified = false;
		// Each group is added on its own; a failure is logged and the loop continues with the next
		// name.
		for (String groupName : groupNamesToAdd)
		{
			Group group = groupManager.getGroup(groupName);
			if (group == null)
				tracker.add(logger, Level.INFO, "There is no group {}", groupName);
			else
				try
				{
					tracker.add(logger, Level.WARNING, "Adding {}\u00a0to group {}", appUser.getName(), groupName);
					userUtil.addUserToGroup(group, appUser);
					modified = true;
				}
				catch (PermissionException e)
				{
					tracker.add(logger, Level.WARNING, "Could not add user {} to group {}: {} {}", appUser.getName(),
							groupName, e.getClass().getCanonicalName(), e.getMessage());
				}
				catch (AddException e)
				{
					tracker.add(logger, Level.WARNING, "Due to missing permissions in the user directory, "
							+ "the group {} couldn't be assigned to user {}.", groupName, appUser.getName());
				}
				catch (Exception e)
				{
					tracker.add(logger, Level.WARNING, "The group {} couldn't be assigned to user {}.", groupName,
							appUser.getName(), e);
				}
		}
		// The removal list is computed above in every case, but it is acted on only when the
		// caller asks for removals.
		if (removeFromGroups)
			for (String groupName : groupNamesToRemove)
			{
				Group group = groupManager.getGroup(groupName);
				if (group == null)
					tracker.add(logger, Level.WARNING, "There is no group {}", groupName);
				else
					try
					{
						tracker.add(logger, Level.DEBUG, "Removing {}\u00a0from group {}", appUser.getName(), groupName);
						userUtil.removeUserFromGroup(group, appUser);
						modified = true;
					}
					catch (PermissionException e)
					{
						tracker.add(logger, Level.WARNING, "Could not remove user {} from group {}: {} {}",
								appUser.getName(), groupName, e.getClass().getCanonicalName(), e.getMessage());
					}
					catch (RemoveException e)
					{
						tracker.add(logger, Level.WARNING, "Due to missing permissions in the user directory, "
								+ "the group {} couldn't be assigned to user {}.", groupName, appUser.getName());
					}
					catch (Exception e)
					{
						tracker.add(logger, Level.WARNING, "The group {} couldn't be assigned to user {}.", groupName,
								appUser.getName(), e);
					}
			}
		return modified;
	}

	/**
	 * Returns false when the directory user is already active, and true after a successful update.
	 * Any Throwable from Crowd is wrapped.
	 */
	@Override
	public boolean enableUser(ApplicationUser appUser, AuthenticationTracker tracker)
			throws UserModificatorException
	{
		User jiraUser = ApplicationUsers.toDirectoryUser(appUser);

		if (jiraUser.isActive())
		{
			logger.debug("User {} is already active", Level.DEBUG, logger, appUser.getUsername());
			return false;
		}
		MutableUser mutableUser = new MutableUser(jiraUser);
		mutableUser.setActive(true);
		tracker.add(logger, Level.DEBUG, "Activating {}", appUser.getUsername());
		try
		{
			crowdService.updateUser(mutableUser);
			return true;
		}
		catch (Throwable t)
		{
			throw new UserModificatorException(t, tracker);
		}
	}

	/**
	 * Mirror of enableUser: returns false if the user is already inactive, and true once Crowd has
	 * stored the deactivated copy.
	 */
	@Override
	public boolean disableUser(ApplicationUser appUser, AuthenticationTracker tracker)
			throws UserModificatorException
	{
		User jiraUser = ApplicationUsers.toDirectoryUser(appUser);
		assert jiraUser != null;
		if (!jiraUser.isActive())
		{
			tracker.add(logger, Level.DEBUG, "User {} is already inactive", appUser.getUsername());
			return false;
		}
		MutableUser mutableUser = new MutableUser(jiraUser);
		mutableUser.setActive(false);
		tracker.add(logger, Level.DEBUG, "Deactivating {}", appUser.getUsername());
		try
		{
			crowdService.updateUser(mutableUser);
			return true;
		}
		catch (Throwable t)
		{
			throw new UserModificatorException(t, tracker);
		}
	}

	/**
	 * The preference is checked first. Only when it is not set does the method fall back to the
	 * Crowd attribute.
	 */
	@Override
	public boolean isSAMLUser(ApplicationUser appUser)
	{
		ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
		boolean hasSAMLPref = pref.getBoolean("createdFromSAMLSingleSignOn");
		if (hasSAMLPref)
			return true;

		// Fallback is the old Crowd-based attribute
		UserWithAttributes userWithAttributes = crowdService.getUserWithAttributes(appUser.getUsername());
		// The user may have been deleted in the meantime
		if (userWithAttributes == null)
		{
			if (logger.isWarnEnabled())
				logger.warn("CrowdService returned no user for userid {}, just returning false", appUser.getUsername());
			return false;
		}
		// Any non-null attribute value counts as the marker, whatever its content.
		boolean hasOldTag = userWithAttributes.getValue("createdFromSAMLSingleSignOn") != null;

		if (hasOldTag)
		{
			logger.info("User has old SAML-Tag, adding the new one");
			try
			{
				// The old attribute is copied into the preference so later calls stop at the first
				// check. A failure here is only logged, and true is still returned.
				pref.setBoolean("createdFromSAMLSingleSignOn", true);
			}
			catch (AtlassianCoreException e)
			{
				logger.error("Adding SAML-Attribute to {} failed", appUser.getUsername(), e);
			}
		}
		return hasOldTag;
	}

	/**
	 * Returns the id of the first INTERNAL directory in the service's iteration order, or null
	 * when there is none.
	 */
	private Long findInternalDirectorId(CrowdDirectoryService crowdDirectoryService)
	{
		for (Directory directory : crowdDirectoryService.findAllDirectories())
			if (directory.getType().equals(DirectoryType.INTERNAL))
				return directory.getId();
		return null;
	}

	/**
	 * Thrown by the constructor when no internal directory exists.
	 */
	private class NoInternalDirectoryFoundException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}
}
