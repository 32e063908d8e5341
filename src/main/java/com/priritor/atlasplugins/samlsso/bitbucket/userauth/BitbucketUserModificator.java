/*
 * Creates Bitbucket users and brings their details and group memberships in line with SAML sign-in
 * data, running each admin call inside a temporary SYS_ADMIN permission scope from
 * SecurityService. Users it creates get a random password and are put into the marker group
 * createdBySAMLSingleSignOn. isSAMLUser later reads that group, and updateUserGroups never removes
 * it and only removes other groups while it is present. BitbucketUserPreparator calls createUser,
 * isSAMLUser, updateUser and updateUserGroups in that sequence during one login. Most service
 * failures are wrapped in UserPreparationException together with the authentication tracker, while
 * some group errors are only recorded on the tracker.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.ForbiddenException;
import com.atlassian.bitbucket.IntegrityException;
import com.atlassian.bitbucket.license.LicenseLimitException;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedGroup;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.NoSuchGroupException;
import com.atlassian.bitbucket.user.NoSuchUserException;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.UserPreparationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketUserModificator {
	private static final Logger logger = LoggerFactory.getLogger(BitbucketUserModificator.class);

	private final UserService userService;
	private final UserAdminService userAdminService;
	private final SecurityService securityService;
	/**
	 * Name of the marker group. Membership is the only way this code tells SAML-created users
	 * apart from others.
	 */
	private static final String SAMLSSOGROUPNAME = "createdBySAMLSingleSignOn";

	@Autowired
	public BitbucketUserModificator(@BitbucketImport CrowdDirectoryService crowdDirectoryService,
			@BitbucketImport UserService userService, @BitbucketImport UserAdminService userAdminService,
			@BitbucketImport SecurityService securityService) {
		this.userService = userService;
		this.userAdminService = userAdminService;
		this.securityService = securityService;

		// The directory id is only checked, not stored. If Crowd reports no INTERNAL directory,
		// the component cannot be constructed at all.
		Long directoryId = findInternalDirectorId(crowdDirectoryService);
		if (directoryId == null) {
			throw new NoInternalDirectoryFoundException();
		}
		logger.debug("Inititialized BitbucketUserModificator");
	}

	/**
	 * Each of the three attributes must be non-null. A null one throws before any Bitbucket call
	 * is made. On success the method returns the user as looked up again by name after creation.
	 */
	ApplicationUser createUser(String username, String fullName, String emailAddress,
			AuthenticationTracker tracker) throws UserPreparationException {
		if (username == null) {
			throw new UserPreparationException(
					"Creating user failed due to incomplete user attributes. Username is empty.", tracker);
		}
		if (fullName == null) {
			throw new UserPreparationException(
					"Creating user failed due to incomplete user attributes. Fullname is empty", tracker);
		}
		if (emailAddress == null) {
			throw new UserPreparationException(
					"Creating user failed due to incomplete user attributes. E-Mail is empty", tracker);
		}

		// The lambda runs with SYS_ADMIN granted for the user and group admin calls. A
		// UserPreparationException thrown inside leaves through call, which is why the method
		// declares it.
		return securityService.withPermission(Permission.SYS_ADMIN, "Create new user").call(() -> {
			// 130 random bits written in base 32 give at most 26 characters (130 / 5 = 26). The
			// password is neither returned nor logged.
			String generatedPassword = new BigInteger(130, new SecureRandom()).toString(32);

			try {
				this.userAdminService.createUser(username, generatedPassword, fullName, emailAddress, false);
				ApplicationUser newUser = userService.getUserByName(username);

				// A missing lookup right after a successful create is turned into a failure, so
				// callers never receive null from this method.
				if (newUser == null) {
					throw new UserPreparationException("Creating user failed for username '" + username + "', new user was not found.", tracker);
				}
				logger.info("Successfully created user {}.", username);
				// The marker group is created on demand the first time a user is created while it
				// is absent.
				if (!userService.existsGroup(SAMLSSOGROUPNAME)) {
                    logger.info("Create group '" + SAMLSSOGROUPNAME + "'.");
                    this.userAdminService.createGroup(SAMLSSOGROUPNAME);
                }
                logger.info("Assign user {} to group '" + SAMLSSOGROUPNAME + "'.", username);
                Set<String> groupNamesToAdd = new HashSet<String>();
                groupNamesToAdd.add(SAMLSSOGROUPNAME);
                // This membership is what isSAMLUser and the removal rule in updateUserGroups
                // depend on.
                this.userAdminService.addUserToGroups(username, groupNamesToAdd);
				return newUser;
			} catch (IntegrityException e) {
				logger.info("Could not create user. A user with the same username already exists");
				throw new UserPreparationException(e, tracker);
			} catch (LicenseLimitException e) {
				logger.info(
						"Could not create user. The new user can not be added to the default group because it would grant LICENSED_USER permission to more users than the active license allows.");
				throw new UserPreparationException(e, tracker);
			} catch (IllegalArgumentException e) {
				logger.info("Could not create user.", e);
				throw new UserPreparationException(e, tracker);
			}
		});
	}

	/**
	 * Returns false without writing anything when the user's details are read only or either new
	 * value is null. Those cases are recorded on the tracker, not thrown. Otherwise it returns
	 * true once the update call completes, whether or not the values actually differed.
	 */
	boolean updateUser(DetailedUser detailedUser, String newFullName, String newEmailAddress,
			AuthenticationTracker tracker) throws UserPreparationException {
		if (!detailedUser.isMutableDetails()) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.INFO,
					"User '{}' is read only in this directory and won't be updated even though user update is enabled in settings.",
					detailedUser.getName());
			return false;
		}

		if (newFullName == null) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
					"Updating user failed due to incomplete user attributes. Fullname is empty.");
			return false;
		}
		if (newEmailAddress == null) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
					"Updating user failed due to incomplete user attributes. E-Mail is empty.");
			return false;
		}

		return securityService.withPermission(Permission.SYS_ADMIN, "Update user").call(() -> {
			try {
				userAdminService.updateUser(detailedUser.getName(), newFullName, newEmailAddress);
				return true;
			} catch (Exception e) {
				logger.info("Could not update user, cause: {}", e.getMessage());
				throw new UserPreparationException(e, tracker);
			}
		});
	}

	/**
	 * Makes the user's memberships match the groups argument. It adds missing groups, creates
	 * absent groups when asked to, and removes unlisted groups except the marker group. It returns
	 * true only if at least one add or remove call succeeded. For example, existing {a, b, marker}
	 * and groups {b, c} give add {c} and remove {a}.
	 */
	boolean updateUserGroups(ApplicationUser appUser, DetailedUser detailedUser, Collection<String> groups,
			boolean removeFromGroups, boolean addNonExistingGroups, AuthenticationTracker tracker) throws UserPreparationException {
		// Unlike updateUser, this read-only case goes only to the logger, not to the tracker.
		if (!detailedUser.isMutableGroups()) {
			logger.warn(
					"Groups for user '{}' are read only in this directory and won't be updated even though user update is enabled in settings.",
					detailedUser.getName());
			return false;
		}
		
		return securityService.withPermission(Permission.SYS_ADMIN, "Update user groups").call(() -> {
			// Memberships are fetched once, and both the add set and the remove set are computed
			// from this snapshot.
			Set<String> existingGroups = getAllGroupsForUser(detailedUser);

			// Group name list to add user to
			Set<String> groupNamesToAdd = new HashSet<>();
			for (String group : groups) {
				if (!existingGroups.contains(group)) {
					groupNamesToAdd.add(group);
				}
			}

			// Create new groups that are not in bitbucket
			if (addNonExistingGroups) {
				for (String groupName : groupNamesToAdd) {
					if (!userService.existsGroup(groupName)) {
						try {
							userAdminService.createGroup(groupName);
							tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Created group {}", groupName);
						} catch (RuntimeException e) {
							tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Creating group {} failed", groupName, e);
						}
					}
				}
			}

			// The marker group is never a removal candidate, even when it is missing from the SAML
			// groups.
			Set<String> groupNamesToRemove = new HashSet<>();
			for (String existingGroup : existingGroups) {
				if (
						!groups.contains(existingGroup) &&
								!existingGroup.equals(SAMLSSOGROUPNAME)
				) {
					groupNamesToRemove.add(existingGroup);
				}
			}

			// Return early in case there is no change
			if (groupNamesToAdd.isEmpty() && groupNamesToRemove.isEmpty()) {
				logger.info("No group change necessary for {}", detailedUser.getName());
				return false;
			}

			boolean modified = false;

			// Goal: Add user to groups
			Set<String> nonExistingGroups = new HashSet<>();
			// Groups that are still absent, because creation was off or failed, are filtered out
			// so addUserToGroups is only called for existing groups.
			for (String groupNameToAdd : groupNamesToAdd) {
				if (!userService.existsGroup(groupNameToAdd)) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Group '{}' does not exist, so user {} won't be assigned to this group.",
							groupNameToAdd, appUser.getName());
					nonExistingGroups.add(groupNameToAdd);
				}
			}
			groupNamesToAdd.removeAll(nonExistingGroups);

			// Groups are added one at a time, so a generic failure skips only that group. The four
			// specific service exceptions abort the whole method, and additions already made are
			// left in place.
			for (String groupName : groupNamesToAdd) {
				try {
					tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Adding user {} to group {}", detailedUser.getName(), groupName);
					userAdminService.addUserToGroups(detailedUser.getName(), Collections.singleton(groupName));
					modified = true;
				} catch (ForbiddenException e) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
							"One of the groups would grant SYS_ADMIN permission and the current user isn't a SYS_ADMIN; only SYS_ADMINs can grant SYS_ADMIN permission");
					throw new UserPreparationException("Could not add user to group.", e, tracker);
				} catch (LicenseLimitException e) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.INFO,
							"One of the groups would grant LICENSED_USER permission to more users than the active license allows");
					throw new UserPreparationException("Could not add user to group.", e, tracker);
				} catch (NoSuchGroupException e) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Any of the specified groups does not exist");
					throw new UserPreparationException("Could not add user to group.", e, tracker);
				} catch (NoSuchUserException e) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "The specified user {} does not exist.", detailedUser.getName());
					throw new UserPreparationException("Could not add user to group.", e, tracker);
				} catch (Exception e) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "The group {} couldn't be assigned to user {}.", groupName,
							appUser.getName(), e);
				}
			}

			// Goal: Remove user from groups
			if (removeFromGroups && userService.isUserInGroup(appUser, SAMLSSOGROUPNAME)) {
				// Removal also requires the user to be in the marker group right now, checked live
				// rather than from the snapshot. Users outside that group keep all their other
				// memberships.
				for (String groupName : groupNamesToRemove) {
					try {
						logger.info("Remove user {} from group {}", detailedUser.getName(), groupName);
						userAdminService.removeUserFromGroup(groupName, detailedUser.getName());
						modified = true;
					} catch (ForbiddenException e) {
						tracker.add(logger, SAMLAuthenticationTracker.Level.INFO,
								"The group grants SYS_ADMIN permission but the current user is not a SYS_ADMIN.");
						throw new UserPreparationException("Could not remove user from group.", e, tracker);
					} catch (IntegrityException e) {
						tracker.add(logger, SAMLAuthenticationTracker.Level.INFO,
								"The user {} belongs to the group {} and removing them from the group would revoke their SYS_ADMIN or ADMIN permission.",
								detailedUser.getName(), groupName);
						throw new UserPreparationException("Could not remove user from group.", e, tracker);
					} catch (NoSuchGroupException e) {
						tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "The specified group {} does not exist.", groupName);
						throw new UserPreparationException("Could not add user to group.", e, tracker);
					} catch (NoSuchUserException e) {
						tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "The specified user {} does not exist.", detailedUser.getName());
						throw new UserPreparationException("Could not add user to group.", e, tracker);
					} catch (Exception e) {
						tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "The group {} couldn't be assigned to user {}.", groupName,
								detailedUser.getName(), e);
					}
				}
			}
			return modified;
		});
	}

	/**
	 * Reads every page of the user's groups under SYS_ADMIN and checks for the marker group.
	 */
	boolean isSAMLUser(ApplicationUser appUser) {
		return securityService.withPermission(Permission.SYS_ADMIN, "check user group").call(() -> {
			return getAllGroupsForUser(appUser).contains(SAMLSSOGROUPNAME);
		});
	}

	/**
	 * Returns the id of the first INTERNAL directory in the order Crowd lists directories, or null
	 * when there is none.
	 */
	private Long findInternalDirectorId(CrowdDirectoryService crowdDirectoryService) {
		for (Directory directory : crowdDirectoryService.findAllDirectories()) {
			if (directory.getType().equals(DirectoryType.INTERNAL)) {
				return directory.getId();
			}
		}
		return null;
	}

	/**
	 * Thrown only by the constructor, and it carries no message.
	 */
	private class NoInternalDirectoryFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Collects group names page by page, starting at offset 0 with pages of 100. It stops when a
	 * page reports it is the last one or gives no next request. For example, 230 groups take three
	 * calls, returning 100, 100 and 30 names. Both callers invoke it inside a SYS_ADMIN scope.
	 */
	private Set<String> getAllGroupsForUser(ApplicationUser appUser) {
		Set<String> existingGroups = new HashSet<>();
		Page<DetailedGroup> existingGroupsPage = null;
		boolean isLastPage = false;
		PageRequest nextPageRequest = new PageRequestImpl(0, 100);
		
		while (!isLastPage && nextPageRequest != null) {
			existingGroupsPage = userAdminService.findGroupsWithUser(appUser.getName(), null, nextPageRequest);
			
			for (DetailedGroup group : existingGroupsPage.getValues()) {
				existingGroups.add(group.getName());
			}
		
			isLastPage = existingGroupsPage.getIsLastPage();
			nextPageRequest = existingGroupsPage.getNextPageRequest();
		}
		
		return existingGroups;
	}
}
