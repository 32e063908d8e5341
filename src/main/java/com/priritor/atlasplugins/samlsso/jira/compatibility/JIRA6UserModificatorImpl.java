/*
 * Implements UserModificator on the embedded Crowd API: it creates users, updates display name and
 * email, syncs group membership toward a target set, toggles the active flag, and detects users
 * created here through a marker attribute. The constructor finds the default directory, the first
 * internal one, and throws if there is none, so every instance holds a non-null default. Each
 * mutating method returns false when it finds nothing to change. Crowd failures are wrapped in
 * UserModificatorException.
 */
package com.priritor.atlasplugins.samlsso.jira.compatibility;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRA6UserModificatorImpl implements UserModificator {

	private static final Logger logger = LoggerFactory.getLogger(JIRA6UserModificatorImpl.class);

	private UserUtil userUtil;
	private GroupManager groupManager;
	private CrowdService crowdService;
	/**
	 * The id of the first INTERNAL directory found at construction, used by createUser when the
	 * caller passes no directory.
	 */
	private Long directoryId;


	public JIRA6UserModificatorImpl(CrowdService crowdService, CrowdDirectoryService crowdDirectoryService, UserUtil userUtil, GroupManager groupManager) {
		this.crowdService = crowdService;
		this.userUtil = userUtil;
		this.groupManager = groupManager;
		this.directoryId = findInternalDirectorId(crowdDirectoryService);
		if (this.directoryId == null) {
			throw new NoInternalDirectoryFoundException();
		}
		logger.debug("Inititialized JIRAUserModificatorImpl");
	}


	/**
	 * A null directoryIdForNewUser falls back to the internal directory. The user is added with no
	 * password credential and then tagged with the marker attribute. Both calls share one try, so
	 * a failure in either is thrown as UserModificatorException.
	 */
	public ApplicationUser createUser(String username, String displayName, String emailAddress, Long directoryIdForNewUser) throws UserModificatorException {
		if (directoryIdForNewUser == null) {
			logger.debug("Using default directory ID");
			directoryIdForNewUser = this.directoryId;
		}
		logger.debug("Creating user {}", username);
		final MutableUser newUser = new MutableUser(username, directoryIdForNewUser);
		newUser.setDisplayName(displayName);
		newUser.setEmailAddress(emailAddress);
		try {
			final User createdUser = this.crowdService.addUser(newUser, PasswordCredential.NONE.getCredential());
			// isSAMLUser checks only that this attribute exists, so the "true" value itself is
			// never read.
			this.crowdService.setUserAttribute(createdUser, SAMLSSOATTRIBUTEKEY, "true");
			return ApplicationUsers.from(createdUser);
		} catch (Exception e) {
			throw new UserModificatorException(e);
		}
	}

	/**
	 * A null name or email leaves that field as it is. If the MutableUser reports no modification,
	 * Crowd is not called and false is returned.
	 */
	public boolean updateUser(ApplicationUser appUser, String newFullName, String newEmailAddress) throws UserModificatorException {
		final User jiraUser = ApplicationUsers.toDirectoryUser(appUser);
		final MutableUser mutableUser = new MutableUser(jiraUser);
		if (newEmailAddress != null)
			mutableUser.setEmailAddress(newEmailAddress);
		if (newFullName != null)
			mutableUser.setDisplayName(newFullName);
		if (!mutableUser.isModified()) {
			logger.debug("User {} is not modified", appUser.getUsername());
			return false;
		}
		logger.debug("Updating user {}", jiraUser);
		try {
			this.crowdService.updateUser(mutableUser);
			return true;
		} catch (Exception e) {
			throw new UserModificatorException(e);
		}
	}

	/**
	 * Compares the user's current group names with the target collection. For example, current {a,
	 * b} and target {b, c} give c to add and a to remove. Removals run only when removeFromGroup
	 * is true.
	 */
	public boolean updateUserGroups(ApplicationUser appUser, Collection<String> groups, boolean removeFromGroup) throws UserModificatorException {
		final User directoryUser = ApplicationUsers.toDirectoryUser(appUser);

		// Current memberships are read by user name through UserUtil, while changes go through
		// CrowdService with the directory user.
		final Collection<String> existingGroups = userUtil.getGroupNamesForUser(appUser.getName());
		final Collection<String> groupNamesToAdd = new ArrayList<String>();
		for (final String group : groups) {
			if (existingGroups.contains(group))
				continue;
			groupNamesToAdd.add(group);
		}
		final Collection<String> groupNamesToRemove = new ArrayList<String>();
		for (final String existringGroup : existingGroups) {
			if (groups.contains(existringGroup))
				continue;
			groupNamesToRemove.add(existringGroup);
		}
		if (groupNamesToAdd.isEmpty() && groupNamesToRemove.isEmpty()) {
			logger.debug("No group change necessary for {}", appUser.getName());
			return false;
		}

		// Every name is resolved to a Group first. Names that GroupManager does not know are
		// logged and skipped, and the method still returns true.
		try {
			final Collection<Group> groupsToAdd = new ArrayList<Group>();
			for (final String groupName : groupNamesToAdd) {
				final Group group = this.groupManager.getGroup(groupName);
				if (group != null) {
					logger.debug("Adding {}\u00A0to group {}", appUser.getName(), groupName);
					groupsToAdd.add(group);
					continue;
				}
				logger.warn("There is no group {}", groupName);
			}
			for (final Group currentGroup : groupsToAdd) {
				// The boolean from Crowd is only logged, so a membership call that changes nothing
				// does not affect the return value.
				final boolean result = this.crowdService.addUserToGroup(directoryUser, currentGroup);
				logger.debug("addUserToGroup returned {} for group {}", result, currentGroup);
			}
			if (removeFromGroup) {
				final Collection<Group> groupsToRemove = new ArrayList<Group>();
				for (final String groupName : groupNamesToRemove) {
					final Group group = this.groupManager.getGroup(groupName);
					if (group != null) {
						logger.debug("Removing {}\u00A0from group {}", appUser.getName(), groupName);
						groupsToRemove.add(group);
						continue;
					}
					logger.warn("There is no group {}", groupName);
				}
				for (final Group currentGroup : groupsToRemove) {
					final boolean result = this.crowdService.removeUserFromGroup(directoryUser, currentGroup);
					logger.debug("removeUserFromGroup returned {} for group {}", result, currentGroup);
				}
			}
			return true;
		} catch (Exception e) {
			throw new UserModificatorException("Modifying groups failed", e);
		}
	}

	/**
	 * Returns false without any Crowd call when the user is already active. Otherwise it saves a
	 * copy with the active flag set.
	 */
	public boolean enableUser(ApplicationUser appUser) throws UserModificatorException {
		final User jiraUser = ApplicationUsers.toDirectoryUser(appUser);
		if (jiraUser.isActive()) {
			logger.debug("User {} is already active", appUser.getUsername());
			return false;
		}
		final MutableUser mutableUser = new MutableUser(jiraUser);
		mutableUser.setActive(true);
		logger.debug("Activating {}", appUser.getUsername());
		try {
			this.crowdService.updateUser(mutableUser);
			return true;
		} catch (Exception e) {
			throw new UserModificatorException(e);
		}
	}

	/**
	 * Mirror of enableUser: returns false when the user is already inactive, and otherwise saves a
	 * copy with the active flag cleared.
	 */
	public boolean disableUser(ApplicationUser appUser) throws UserModificatorException {
		final User jiraUser = ApplicationUsers.toDirectoryUser(appUser);
		if (!jiraUser.isActive()) {
			logger.debug("User {} is already inactive", appUser.getUsername());
			return false;
		}
		final MutableUser mutableUser = new MutableUser(jiraUser);
		mutableUser.setActive(false);
		logger.debug("Activating {}", appUser.getUsername());
		try {
			this.crowdService.updateUser(mutableUser);
			return true;
		} catch (Exception e) {
			throw new UserModificatorException(e);
		}
	}

	/**
	 * True only when Crowd finds the user by username and the marker attribute has any non-null
	 * value.
	 */
	public boolean isSAMLUser(ApplicationUser appUser) {
		final UserWithAttributes attr = this.crowdService.getUserWithAttributes(appUser.getUsername());
		return (attr != null && attr.getValue(UserModificator.SAMLSSOATTRIBUTEKEY) != null);
	}


	/**
	 * Returns the id of the first INTERNAL directory in the order findAllDirectories yields, or
	 * null when there is none.
	 */
	private Long findInternalDirectorId(CrowdDirectoryService crowdDirectoryService) {
		for (final Directory directory : crowdDirectoryService.findAllDirectories()) {
			if (directory.getType().equals(DirectoryType.INTERNAL))
				return directory.getId();
		}
		return null;
	}

	/**
	 * Unchecked, so the constructor can fail without declaring it. It carries no message.
	 */
	public class NoInternalDirectoryFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

}
