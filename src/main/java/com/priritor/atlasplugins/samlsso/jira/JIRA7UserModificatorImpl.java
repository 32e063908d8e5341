/*
 * Provisions and maintains Jira users for SAML single sign-on. It creates users, updates a user's
 * name and email, syncs group membership, and enables or disables accounts. The constructor finds
 * an internal directory once, and createUser falls back to it when no directory is given. Each
 * created user gets the boolean user preference "createdFromSAMLSingleSignOn", which isSAMLUser
 * reads; a Crowd user attribute with the same name is also accepted and copied into the
 * preference. Profile and active-flag changes wrap the directory user in a MutableUser and send it
 * to CrowdService.updateUser, and failures are rethrown as UserModificatorException.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.plugin.user.WebErrorMessage;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserUtil;
import com.priritor.atlasplugins.samlsso.jira.compatibility.MutableUser;
import com.priritor.atlasplugins.samlsso.jira.compatibility.UserModificator;
import com.priritor.atlasplugins.samlsso.jira.compatibility.UserModificatorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRA7UserModificatorImpl implements UserModificator {

	private final static Logger logger = LoggerFactory.getLogger(JIRA7UserModificatorImpl.class);

	private UserUtil userUtil;
	private UserService userService;
	private GroupManager groupManager;
	private CrowdService crowdService;
	private UserPreferencesManager userPreferencesManager;
	/**
	 * Id of the first internal directory found at construction; it is not null once the
	 * constructor returns, and createUser uses it when the caller passes a null directory.
	 */
	private Long directoryId;
	
	/**
	 * The first member of this group, by the ordering of the returned SortedSet, is the user the
	 * create request runs as.
	 */
	public static final String ADMIN_GROUP = "jira-administrators";
	
	

	public JIRA7UserModificatorImpl(CrowdService crowdService,
			CrowdDirectoryService crowdDirectoryService,
			UserUtil userUtil, GroupManager groupManager,
			UserService userService,
			UserPreferencesManager userPreferencesManager) {
		super();
		
		this.crowdService = crowdService;
		this.userUtil = userUtil;
		this.groupManager = groupManager;
		this.userService = userService;
		this.userPreferencesManager = userPreferencesManager;
		
		// The lookup runs before the constructor finishes, so no instance exists without a default
		// directory; NoInternalDirectoryFoundException is thrown instead.
		directoryId = findInternalDirectorId(crowdDirectoryService);
		if (directoryId == null) {
			throw new NoInternalDirectoryFoundException();
		}
		
		logger.debug("Inititialized JIRA7UserModificatorImpl");
	}

	
	private ApplicationUser findExecutionUser() {
		// Returns null when the group has no members; otherwise first() gives the lowest-ordered
		// admin of the sorted set.
		final SortedSet<ApplicationUser> admins = userUtil.getAllUsersInGroupNames(Collections.singleton(ADMIN_GROUP));
		if (admins.isEmpty()) {
			logger.error("Cound not find any user in group {}, user create operations will fail!", ADMIN_GROUP);
			return null;
		} else {
			logger.debug("Performing user create operation as {}", admins.first().getUsername());
			return admins.first();
		}
	}
	
	@Override
	public com.atlassian.jira.user.ApplicationUser createUser(String username, String displayName,
			String emailAddress, Long directoryIdForNewUser) throws UserModificatorException {

		if (directoryIdForNewUser == null) {
			logger.debug("Using default directory {}", directoryId);
			directoryIdForNewUser = directoryId;
		}

		// The request has a null password, sends no notification and grants no application access;
		// the directory is either the caller's or the default internal one.
		final com.atlassian.jira.bc.user.UserService.CreateUserRequest req = 
				com.atlassian.jira.bc.user.UserService.CreateUserRequest.withUserDetails(
						findExecutionUser(), username, null, emailAddress, displayName)
				.inDirectory(directoryIdForNewUser)
				.sendNotification(false)
				.withNoApplicationAccess();

		
		final com.atlassian.jira.bc.user.UserService.CreateUserValidationResult result;
		
		logger.debug("============ REQUEST DETAILS ============");
		logger.debug("Display Name: {}", req.getDisplayName());
		logger.debug("User Name: {}", req.getUsername());
		logger.debug("Email: {}", req.getEmailAddress());
		logger.debug("Pwd: {}", req.getPassword());
		logger.debug("Pwd Confirm: {}", req.getConfirmPassword());
		logger.debug("Exec Usr: {}", req.getLoggedInUser().getUsername());
		logger.debug("Directory: {}", req.getDirectoryId());

				// Validation runs before creation, and the same result object is later passed to
				// createUser, which takes its details from it.
				result = userService.validateCreateUser(req);
								
				logger.debug("============ VALIDATION RESULT DETAILS ============");
				logger.debug("Valid: {}", result.isValid());
				logger.debug("Directory: {}", result.getDirectoryId());
				logger.debug("Warnings: ");
				for (String str : result.getWarningCollection().getWarnings()) {
					logger.debug("--> {}", str);
				}
				
				logger.debug("Errors: ");
				
				for (String str : result.getErrorCollection().getErrorMessages()) {
					logger.debug("--> {}", str);
				}
				
				logger.debug("Password Errors: ");
				
				for (WebErrorMessage msg : result.getPasswordErrors()) {
					logger.debug("--> {} {} ", msg.getSnippet(), msg.getDescription());
				}

				
				// Only a valid result leads to creation; an invalid one falls through to the error
				// collection below.
				if (result.isValid()) {
				
				try {
					ApplicationUser createdUser = userService.createUser(result);
					
					// The SAML tag is written after the user exists, so an AtlassianCoreException
					// here is wrapped and thrown while the created user remains in the directory.
					final ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(createdUser);
					pref.setBoolean("createdFromSAMLSingleSignOn", true);					
					return createdUser;
				} catch (CreateException e) {
					throw new UserModificatorException(e);
				} catch (PermissionException e) {
					throw new UserModificatorException(e);
				} catch (AtlassianCoreException e) {
					throw new UserModificatorException(e);
				}																
				
				}
		
				// Each entry of the error map is appended as a newline plus "key: value"; for
				// example, {username: taken} yields "...validation failed: \nusername: taken".
				StringBuffer errors = new StringBuffer();
				for (String keyS : result.getErrorCollection().getErrors().keySet()) {
					logger.error("Creating failed: {} {}\u00a0" , keyS,  result.getErrorCollection().getErrors().get(keyS));
					errors.append("\n" +keyS + ": " +  result.getErrorCollection().getErrors().get(keyS));
				}
				
				throw new UserModificatorException("Creating user failed, validation failed: " + errors.toString());				
	
	}

	
	
	@Override
	public boolean updateUser(ApplicationUser appUser, final String newFullName,
			final String newEmailAddress) throws UserModificatorException {
		// The ApplicationUser is converted to its Crowd directory User so MutableUser can wrap it
		// and CrowdService can update it.
		User jiraUser = ApplicationUsers.toDirectoryUser(appUser);						
		
		MutableUser mutableUser = new MutableUser(jiraUser);			
		// A null argument leaves that field unchanged; whether Crowd is called at all depends on
		// MutableUser reporting a modification.
		if (newEmailAddress != null) {
			mutableUser.setEmailAddress(newEmailAddress);
		} 
		if (newFullName != null) {
			mutableUser.setDisplayName(newFullName);
		}
		
		if (mutableUser.isModified()) {
			logger.debug("Updating user {}", jiraUser);
			try {
				crowdService.updateUser(mutableUser);
			} catch (Exception e) {
				throw new UserModificatorException(e);
			}				
			return true;
		} else {
			logger.debug("User {} is not modified", appUser.getUsername());
			return false;
		}
	}
	
	
	
	@Override
	public boolean updateUserGroups(ApplicationUser appUser,
			Collection<String> groups, boolean removeFromGroups)
			throws UserModificatorException {
		
		
		// The two lists below form a set difference by group name: existing {a, b} and requested
		// {b, c} give groupNamesToAdd {c} and groupNamesToRemove {a}.
		Collection<String> existingGroups = userUtil.getGroupNamesForUser(appUser.getName());
				
				
		
		Collection<String> groupNamesToAdd = new ArrayList<String>();
		for (String groupS : groups) {
			if (!existingGroups.contains(groupS)) {
				groupNamesToAdd.add(groupS);
			}
		}

		Collection<String> groupNamesToRemove = new ArrayList<String>();
		for (String groupS : existingGroups) {
			
			if (!groups.contains(groupS)) {
				groupNamesToRemove.add(groupS);
			}
		}
		
		// False is returned only when both lists are empty, that is, when the requested and
		// existing names match exactly.
		if (groupNamesToAdd.isEmpty() && groupNamesToRemove.isEmpty()) {
			logger.debug("No group change necessary for {}", appUser.getName());
			return false;
		}
		
			try {
				Collection<Group> groupsToAdd = new ArrayList<Group>();
				for (String groupName : groupNamesToAdd) {
					Group jiraGroup = groupManager.getGroup(groupName);
					// Names with no matching Jira group are skipped with a warning rather than
					// failing the call.
					if (jiraGroup != null) {
						logger.debug("Adding {}\u00a0to group {}", appUser.getName(), groupName);
						groupsToAdd.add(jiraGroup);
					} else {
						logger.warn("There is no group {}", groupName);
					}
				}
				
				userUtil.addUserToGroups(groupsToAdd, appUser);

				// With removeFromGroups false, groups missing from the request are kept; the
				// method still returns true whenever either list was non-empty.
				if (removeFromGroups) {
					Collection<Group> groupsToRemove = new ArrayList<Group>();
					for (String groupName : groupNamesToRemove) {
						Group jiraGroup = groupManager.getGroup(groupName);
						if (jiraGroup != null) {
							logger.debug("Removing {}\u00a0from group {}", appUser.getName(), groupName);
							groupsToRemove.add(jiraGroup);
						} else {
							logger.warn("There is no group {}", groupName);
						}
					}
					
					userUtil.removeUserFromGroups(groupsToRemove, appUser);
				}				
				
				
				
				return true;
				
			} catch (Exception e) {
				throw new UserModificatorException("Modifying groups failed", e);
			}
			

	}
	
	@Override
	public boolean enableUser(ApplicationUser appUser) throws UserModificatorException {
		User jiraUser = ApplicationUsers.toDirectoryUser(appUser);								
		// Returns false with no Crowd call when the user is already active, and true after a
		// successful update.
		if (jiraUser.isActive()) {
			logger.debug("User {} is already active", appUser.getUsername());
			return false;
		} else {
			MutableUser mutableUser = new MutableUser(jiraUser);
			mutableUser.setActive(true);
			logger.debug("Activating {}", appUser.getUsername());
			try {
				crowdService.updateUser(mutableUser);
				return true;
			} catch (Exception e) {
				throw new UserModificatorException(e);
			}				
			
		}
	}

	
	@Override
	public boolean disableUser(ApplicationUser appUser)	throws UserModificatorException {
		User jiraUser = ApplicationUsers.toDirectoryUser(appUser);								
		// Mirrors enableUser: already inactive returns false; otherwise the active flag is cleared
		// and true is returned after the update.
		if (!jiraUser.isActive()) {
			logger.debug("User {} is already inactive", appUser.getUsername());
			return false;
		} else {
			MutableUser mutableUser = new MutableUser(jiraUser);
			mutableUser.setActive(false);
			logger.debug("Activating {}", appUser.getUsername());
			try {
				crowdService.updateUser(mutableUser);
				return true;
			} catch (Exception e) {
				throw new UserModificatorException(e);
			}				
			
		}
	}	
	
	@Override
	public boolean isSAMLUser(ApplicationUser appUser) {
		// try the user preferences first and add the preference from the
		// old user attribute if necessary
		ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
		// The user preference is checked first; when set, no Crowd lookup is needed.
		boolean hasSAMLPref = pref.getBoolean("createdFromSAMLSingleSignOn");
		if (hasSAMLPref) {
			//if this exists, the user preference is the preferred way to tag SAML users
			return true;
		}
		
		
		// Falls back to the Crowd user record, looked up by username, to read the attribute form
		// of the tag.
		final UserWithAttributes userWithAttributes = crowdService.getUserWithAttributes(appUser.getUsername());

		if (userWithAttributes == null) {
			// no user -> no SAML user
			logger.warn("CrowdService returned no user for userid {}, just returning false", appUser.getUsername());
			return false;
		} else {
			// Only the attribute's presence counts, not its value.
			boolean hasOldTag = userWithAttributes.getValue("createdFromSAMLSingleSignOn") != null;

			//if hasOldTag, then we want to transfer the tag to user preferences/properties
			if (hasOldTag) {
				logger.info("User has old SAML-Tag, adding the new one");
				try {
					// The attribute is copied into the preference so later calls return at the
					// first check; a failure is only logged, and true is still returned.
					pref.setBoolean("createdFromSAMLSingleSignOn", true);
				} catch (AtlassianCoreException e) {
					logger.error("Adding SAML-Attribute to {} failed", appUser.getUsername(), e);					
				}
			}

			return hasOldTag;
		}	
	}
	
	
	
	/**
	 * Returns the id of the first INTERNAL directory in the order findAllDirectories yields, or
	 * null when there is none.
	 */
	private Long findInternalDirectorId(CrowdDirectoryService crowdDirectoryService) {
		for (Directory d : crowdDirectoryService.findAllDirectories()) {
			if (d.getType().equals(DirectoryType.INTERNAL)) {
				return d.getId();
			}	        
		}
		return null;
	}

	/**
	 * Unchecked exception thrown by the constructor when no internal directory exists.
	 */
	public class NoInternalDirectoryFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}   
	
}
