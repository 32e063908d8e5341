/*
 * Carries out the Confluence directory changes requested during SAML login: creating an account,
 * updating its name and email, syncing group memberships and switching its activation state. Each
 * mutating method first calls impersonateExecutionUser, which sets a confluence-administrators
 * member as the thread's authenticated user, and then works through UserAccessor and GroupManager.
 * Accounts created here get a boolean flag in their property set, which isSAMLCreated reads back.
 * EntityException from creating a group, and any exception from one membership change, are
 * recorded on the tracker rather than thrown, so the remaining groups are still processed.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserManagementOperationFailedException;
import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.security.password.Credential;
import com.google.common.base.Objects;
import com.opensymphony.module.propertyset.PropertySet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class UserModificatorImpl implements UserModificator {

	private static final Logger logger = LoggerFactory.getLogger(UserModificatorImpl.class);

	private final UserAccessor userAccessor;
	private final GroupManager groupManager;

	@Autowired
	public UserModificatorImpl(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport GroupManager groupManager) {
		this.userAccessor = userAccessor;
		this.groupManager = groupManager;
	}

	@Override
	public ConfluenceUser createUser(String username, String fullName, String emailAddress, AuthenticationTracker tracker) throws UserModificatorException {

		// The impersonation runs first, so the createUser call below executes with an
		// administrator as the thread's user.
		impersonateExecutionUser();
		DefaultUser newDefaultUser = new DefaultUser();
		newDefaultUser.setName(username);
		newDefaultUser.setFullName(fullName);
		newDefaultUser.setEmail(emailAddress);

		try {
			// Credential.NONE gives the account no password, so it cannot log in directly.
			ConfluenceUser newUser = userAccessor.createUser(newDefaultUser, Credential.NONE);

			// Mark the user as SAML-created in their property set.
			PropertySet userProperties = userAccessor.getPropertySet(newUser);
			// isSAMLCreated reads this flag later. ConfluenceUserPreparator uses it to allow
			// updates without updateExisting and to allow removing groups.
			userProperties.setBoolean(SAMLSSOATTRIBUTEKEY, true);
			userAccessor.saveUser(newUser);

			tracker.add(logger, Level.DEBUG, "Created new user {} with full name {} and email address {}", newUser.getName(), fullName, emailAddress);

			return newUser;
		} catch (InfrastructureException e) {
			logger.warn("Creating user " + username + " failed: ", e);
			tracker.add(e);
			// The branch depends on the exception text. A duplicate-user failure gets a
			// user-facing retry message without the cause, and any other failure is rethrown with
			// its message and cause.
			if (e.getMessage().contains("User already exists")) {
				tracker.add(logger, Level.WARNING, "User already exists, syncing the directory should solve this.");
				throw new UserModificatorException("Your user seems to exist but is not available on this system yet. Please try again in a few minutes. If this issue persists, please contact your administrator.", tracker);
			} else {
				throw new UserModificatorException("Creating the user failed: " + e.getMessage(), e, tracker);
			}
		}
	}

	/**
	 * Returns true only when at least one non-null new value differs from the stored one; a null
	 * argument leaves that field as it is.
	 */
	@Override
	public boolean updateUser(ConfluenceUser appUser, String newFullName, String newEmailAddress, AuthenticationTracker tracker) {

		// Read-only accounts return false before any impersonation or comparison takes place.
		if (userAccessor.isReadOnly(appUser)) {
			tracker.add(logger, Level.INFO, "User '{}' is read only in this directory and won't be updated even though user update is enabled in settings.", appUser.getName());
			return false;
		}

		impersonateExecutionUser();

		boolean changed = false;
		// Edits go onto a DefaultUser built from appUser. That object, and not appUser, is what
		// the setters change and what gets saved.
		DefaultUser templateUser = new DefaultUser(appUser);

		// Objects.equal treats two nulls as equal. For example, a stored name 'A. Smith' and a new
		// name 'Anna Smith' count as a change, while a null new name is skipped entirely.
		if (newFullName != null && !Objects.equal(appUser.getFullName(), newFullName)) {
			changed = true;
			templateUser.setFullName(newFullName);
			tracker.add(logger, Level.DEBUG, "Setting full name from {} to {}", appUser.getFullName(), newFullName);
		}

		if (newEmailAddress != null && !Objects.equal(appUser.getEmail(), newEmailAddress)) {
			changed = true;
			templateUser.setEmail(newEmailAddress);
			tracker.add(logger, Level.DEBUG, "Setting email address from {} to {}", appUser.getEmail(), newEmailAddress);
		}

		// One save covers both fields, and nothing is written when neither field differs.
		if (changed) {
			userAccessor.saveUser(templateUser);
		}

		return changed;
	}

	/**
	 * Compares current membership with the requested names, optionally creates missing groups,
	 * then applies additions before removals. Returns true only if at least one membership
	 * actually changed; skipped read-only or missing groups and caught errors do not count.
	 */
	@Override
	public boolean updateUserGroups(ConfluenceUser appUser, Collection<String> groups, boolean remove, boolean addNonExistingGroups, AuthenticationTracker tracker) {

		impersonateExecutionUser();

		List<String> currentGroups = userAccessor.getGroupNames(appUser);
		List<String> groupsToRemove = new ArrayList<String>();
		List<String> groupsToAdd = new ArrayList<String>();

		// Example: current groups {a,b} and requested {b,c} with remove true give groupsToRemove
		// {a} and groupsToAdd {c}. With remove false, only c is added. Names are matched by exact
		// string through contains.
		if (remove) {
			for (String currentGroup : currentGroups) {
				if (!groups.contains(currentGroup)) {
					groupsToRemove.add(currentGroup);
				}
			}
		}

		for (String groupToAdd : groups) {
			if (!currentGroups.contains(groupToAdd)) {
				groupsToAdd.add(groupToAdd);
			}
		}

		// If desired, create the non-existing groups that need to be added
		if (addNonExistingGroups) {
			for (String groupName : groupsToAdd) {
				try {
					// Only names the user is not yet in are checked here. Creating a group does
					// not count as a modification.
					Group group = groupManager.getGroup(groupName);
					if (group == null) {
						groupManager.createGroup(groupName);
						tracker.add(logger, Level.INFO, "Created group {}", groupName);
					}
				} catch (EntityException e) {
					tracker.add(logger, Level.ERROR, "Creating group {} failed", groupName, e);
				}
			}
		}

		// If no groups need to be added or removed, there's nothing to do here.
		if (groupsToAdd.isEmpty() && groupsToRemove.isEmpty()) return false;

		boolean modified = false;

		// A group that is still missing at this point, for example because addNonExistingGroups is
		// false, is only reported.
		for (String groupName : groupsToAdd) {
			Group group = userAccessor.getGroup(groupName);
			if (group != null) {
				try {
					// Read-only groups are skipped with an INFO entry. The catches below keep one
					// failing group from stopping the loop.
					if (groupManager.isReadOnly(group)) {
						tracker.add(logger, Level.INFO, "User '{}' won't be added to the group '{}' because the group is read only.", appUser.getName(), group.getName());
					}
					else {
						tracker.add(logger, Level.DEBUG, "Adding {}\u00A0to group {}.", appUser.getName(), groupName);
						userAccessor.addMembership(group, appUser);
						modified = true;
					}
				} catch (EntityException e) {
					tracker.add(logger, Level.WARNING, "Could not read writable state of group '{}'.", groupName, e);
				} catch (UserManagementOperationFailedException e) {
					tracker.add(logger, Level.WARNING, "Due to missing permissions in the user directory, the group {} couldn't be assigned to user {}.", groupName, appUser.getName());
				} catch (Exception e) {
					tracker.add(logger, Level.WARNING, "The group {} couldn't be assigned to user {}.", groupName, appUser.getName(), e);
				}
			} else {
				tracker.add(logger, Level.INFO, "Group {} does not exist.", groupName);
			}
		}
		// Removal mirrors addition, except that a missing group and even a successful removal are
		// logged at WARNING level.
		for (String groupName : groupsToRemove) {
			Group group = userAccessor.getGroup(groupName);
			if (group != null) {
				try {
					if (groupManager.isReadOnly(group)) {
						tracker.add(logger, Level.INFO, "User '{}' won't be removed from the group '{}' because the group is read only.", appUser.getName(), group.getName());
					}
					else {
						tracker.add(logger, Level.WARNING, "Removing {}\u00A0from group {}.", appUser.getName(), groupName);
						userAccessor.removeMembership(group, appUser);
						modified = true;
					}
				} catch (EntityException e) {
					tracker.add(logger, Level.WARNING, "Could not read writable state of group '{}'.", groupName, e);
				} catch (UserManagementOperationFailedException e) {
					tracker.add(logger, Level.WARNING, "Due to missing permissions in the user directory, the group {} couldn't be removed from to user {}.", groupName, appUser.getName());
				} catch (Exception e) {
					tracker.add(logger, Level.WARNING, "The group {} couldn't be removed from the user {}.", groupName, appUser.getName(), e);
				}
			} else {
				tracker.add(logger, Level.WARNING, "Group {} does not exist.", groupName);
			}
		}

		return modified;
	}

	/**
	 * Returns true only when the account was deactivated and reactivateUser was called; an active
	 * account is left alone.
	 */
	@Override
	public boolean enableUser(ConfluenceUser appUser, AuthenticationTracker tracker) {
		impersonateExecutionUser();

		if (userAccessor.isDeactivated(appUser)) {
			tracker.add(logger, Level.DEBUG, "Activating user {}", appUser.getName());
			userAccessor.reactivateUser(appUser);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when the account was active and deactivateUser was called; an already
	 * deactivated account is left alone.
	 */
	@Override
	public boolean disableUser(ConfluenceUser appUser, AuthenticationTracker tracker) {
		impersonateExecutionUser();

		if (!userAccessor.isDeactivated(appUser)) {
			tracker.add(logger, Level.DEBUG, "Deativating user {}", appUser.getName());
			userAccessor.deactivateUser(appUser);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the first member returned by the iterator is used, so which administrator is chosen
	 * depends on the order of getMembers. If there are no members, the thread's user is not set
	 * and the calling method carries on anyway.
	 */
	private void impersonateExecutionUser() {
		// Sets the first member of confluence-administrators as the authenticated user of this thread.
		Group adminGroup = userAccessor.getGroup("confluence-administrators");
		@SuppressWarnings("unchecked")
		Iterable<ConfluenceUser> adminUsers = userAccessor.getMembers(adminGroup);
		Iterator<ConfluenceUser> it = adminUsers.iterator();
		if (it.hasNext()) {
			ConfluenceUser user = it.next();
			logger.debug("Impersonating admin user {}.", user.getName());
			AuthenticatedUserThreadLocal.set(user);
		} else {
			logger.error("No admin user found, not impersonating.");
		}
	}

	/**
	 * Reads the flag that createUser writes into the user's property set.
	 */
	@Override
	public boolean isSAMLCreated(ConfluenceUser appUser) {
		PropertySet userProperties = userAccessor.getPropertySet(appUser);
		return userProperties.getBoolean(SAMLSSOATTRIBUTEKEY);
	}
}
