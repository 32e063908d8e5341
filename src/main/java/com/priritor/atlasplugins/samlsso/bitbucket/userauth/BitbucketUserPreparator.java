/*
 * Prepares the Bitbucket user for a SAML login. It looks the user up by id and creates it through
 * BitbucketUserModificator when it is missing and creation is enabled. It then updates details and
 * groups when the user carries the SAML marker group or updating existing users is enabled. The
 * result pairs the Bitbucket user with whether creation, detail update or group change happened,
 * and the same flag is recorded on the tracker. When the user is missing and creation is disabled,
 * the method returns null instead.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractUserPreparator;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.UserPreparationException;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.security.Principal;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketUserPreparator extends AbstractUserPreparator {
	private static final Logger logger = LoggerFactory.getLogger(BitbucketUserPreparator.class);

	private final BitbucketUserModificator bitbucketUserModificator;

	private final UserService userService;
	private final SecurityService securityService;
	private final UserAdminService userAdminService;

	@Autowired
	public BitbucketUserPreparator(
			PluginConfiguration pluginConfiguration,
			BitbucketUserModificator bitbucketUserModificator,
			@BitbucketImport UserService userService,
			@BitbucketImport SecurityService securityService,
			@BitbucketImport UserAdminService userAdminService,
			ReadOnlyModeDetector readOnlyModeDetector
	) {
		super(pluginConfiguration, readOnlyModeDetector);
		this.bitbucketUserModificator = bitbucketUserModificator;
		this.userService = userService;
		this.securityService = securityService;
		this.userAdminService = userAdminService;
	}

	@Override
	public PrincipalAndModified doPrepareUser(
			Principal user,
			String userid,
			String fullName,
			String emailAddress,
			Collection<String> groups,
			boolean enableUserCreation,
			boolean enableUserReactivation,
			boolean updateExisting,
			boolean removeFromGroups,
			boolean addNonExistingGroups,
			long directoryId,
			boolean sdCustomer,
			Collection<String> organizations,
			boolean createUnknownOrganizations,
			LoginInformation loginInformation,
			AuthenticationTracker tracker
	) throws UserPreparationException {
		// Becomes true when a user is created, updateUser reports a write, or updateUserGroups
		// reports a membership change.
		boolean addedOrUpdated = false;

		ApplicationUser appUser = userService.getUserByName(userid);
		boolean createdWithSAML;
		if (appUser == null) {
			if (!enableUserCreation) {
				tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Creating new users is disabled, not creating {}", userid);
				// Returns null rather than throwing, and sets no created or updated flag on the
				// tracker.
				return null;
			}

			logger.info("Creating user {}", userid);
			// If creation fails, the UserPreparationException propagates and nothing below runs.
			appUser = bitbucketUserModificator.createUser(userid, fullName, emailAddress, tracker);
			addedOrUpdated = true;
			createdWithSAML = true;
			tracker.setCreatedUser(true);
		}
		else {
			// An existing user counts as SAML-created only if it is currently in the marker group.
			createdWithSAML = bitbucketUserModificator.isSAMLUser(appUser);
		}

		// This copy exists because appUser is reassigned above, so the lambda cannot capture it
		// directly.
		ApplicationUser finalAppUser = appUser;
		// The details carry the mutability flags that updateUser and updateUserGroups check before
		// writing.
		DetailedUser detailedUser = securityService.withPermission(Permission.ADMIN, "Fetch detailed user").call(() -> {
			return userAdminService.getUserDetails(finalAppUser);
		});

		if (!createdWithSAML && !updateExisting) {
			logger.info("User {} has not been created by us and updating existing users is disabled, leaving untouched.", userid);
			tracker.setUpdatedUser(false);
		}
		else {
			// Inactive users cannot log in
            if (!appUser.isActive()) {
                // A freshly created user also reaches this branch, because createdWithSAML is true
                // for it.
                logger.info("User '{}', is inactive, login not possible.", userid);
                throw new UserPreparationException("The user is inactive and cannot be logged in.", tracker);
            }
			logger.info("Updating user {}", userid);
			boolean modified = bitbucketUserModificator.updateUser(detailedUser, fullName, emailAddress, tracker);
			addedOrUpdated = addedOrUpdated || modified;

			// Group removal is limited to SAML-created users. For example, with removeFromGroups
			// and updateExisting both true for a user outside the marker group, this is false and
			// only additions happen.
			boolean reallyRemoveFromGroups = removeFromGroups && createdWithSAML;
			if (removeFromGroups && !reallyRemoveFromGroups) {
				tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Not removing any groups because this is not a SAML-created user");
			}
			boolean groupsChanged = bitbucketUserModificator.updateUserGroups(appUser, detailedUser, groups, reallyRemoveFromGroups, addNonExistingGroups, tracker);
			addedOrUpdated = addedOrUpdated || groupsChanged;
		}

		// This overwrites any earlier setUpdatedUser call, so the tracker ends with the combined
		// result of creation and updates.
		tracker.setUpdatedUser(addedOrUpdated);

        PrincipalAndModified principalAndModified = new PrincipalAndModified();
        principalAndModified.principal = appUser;
        principalAndModified.modified = addedOrUpdated;
        return principalAndModified;
	}
}
