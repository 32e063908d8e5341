/*
 * Decides, for one login, whether a Confluence account is created or brought up to date, and
 * reports whether anything changed. If there is no existing principal, it creates the user through
 * UserModificator and assigns groups. If there is one, it loads the account by name from
 * UserAccessor. For SAML-created users, or when updating existing users is allowed, it then
 * reactivates the account, refreshes the name and email, and synchronizes groups. Removing groups
 * is limited to SAML-created accounts, and failures come out as UserPreparationException carrying
 * the tracker.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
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

/**
 * Creates or updates a {@link ConfluenceUser} via the {@link UserModificator}.
 */
@ConfluenceComponent
public class ConfluenceUserPreparator extends AbstractUserPreparator {

	private static final Logger logger = LoggerFactory.getLogger(ConfluenceUserPreparator.class);

	private final UserAccessor userAccessor;
	private final UserModificator userModificator;

	@Autowired
	public ConfluenceUserPreparator(PluginConfiguration pluginConfiguration, UserModificator userModificator, @ConfluenceImport UserAccessor userAccessor, ReadOnlyModeDetector readOnlyModeDetector) {
		super(pluginConfiguration, readOnlyModeDetector);
		this.userAccessor = userAccessor;
		this.userModificator = userModificator;
	}

	/**
	 * Returns null when there is no principal and user creation is disabled. Otherwise it returns
	 * a PrincipalAndModified whose modified flag is true if any step reported a change to the
	 * account.
	 */
	@Override
    public PrincipalAndModified doPrepareUser(Principal principal, String userid,
                                               String fullName, String emailAddress, Collection<String> groups, boolean enableUserCreation, boolean enableUserReactivation, boolean updateExisting, boolean removeFromGroups, boolean addNonExistingGroups, long directoryId, boolean sdCustomer, Collection<String> organizations, boolean createUnknownOrganizations, LoginInformation loginInformation, AuthenticationTracker tracker) throws UserPreparationException {
        boolean modified = false;
        ConfluenceUser userToWorkOn;
        if (principal == null) {
            // Create the user if the config allows it.
            if (!enableUserCreation) {
                tracker.add(logger, Level.INFO, "Creating new users is disabled, not creating {}", userid);
                // Returns null instead of throwing, so no account is created and no
                // PrincipalAndModified is built.
                return null;
            }
            logger.info("Creating user {}", userid);
            try {
                userToWorkOn = userModificator.createUser(userid, fullName, emailAddress, tracker);
                userModificator.updateUserGroups(userToWorkOn, groups, false, addNonExistingGroups, tracker); // remove==false because when we create a user, there are no existing groups to be removed
                // A newly created account always counts as modified, whatever updateUserGroups
                // returned.
                modified = true;
                tracker.setCreatedUser(true);
            } catch (UserModificatorException e) {
                // UserModificatorException is itself a UserPreparationException; here it is
                // wrapped again with the same tracker.
                throw new UserPreparationException(e, tracker);
            }
        } else {
            // The given principal is not returned directly. The ConfluenceUser is looked up again
            // by userid, so the modificator receives the Confluence type.
            userToWorkOn = userAccessor.getUserByName(userid);
            if (userToWorkOn == null) {
                // A principal whose username cannot be found is treated as a hard failure, and the
                // user is not created instead.
                throw new UserPreparationException("ConfluenceUser with username " + userid + " is null but should not", tracker);
            }
			// Accounts not created via SAML are touched only when updateExisting is set. Otherwise
			// they are returned unchanged with modified false.
			if (userModificator.isSAMLCreated(userToWorkOn) || updateExisting) {
				// Example: with removeFromGroups and updateExisting both true for a manually
				// created user, reallyRemoveFromGroups is false, so groups are only added and
				// never removed.
				boolean reallyRemoveFromGroups = removeFromGroups && userModificator.isSAMLCreated(userToWorkOn);
	            if (removeFromGroups && !reallyRemoveFromGroups) {
	            	tracker.add(logger, Level.DEBUG, "Not removing any groups because this is not a SAML-created user");
	            }
	            if (enableUserReactivation) {
	            	// enableUser returns true only when the account was deactivated and has been
	            	// reactivated.
	            	if (userModificator.enableUser(userToWorkOn, tracker)) modified = true;	
	            } else {
	            	tracker.add(logger, Level.DEBUG, "Reactivating inactive users is disabled for this IdP, not doing it for user {}", userToWorkOn.getName());
	            }
	            // Each update step runs on its own. modified becomes true if any step reports a
	            // change, and a later false never resets it.
	            if (userModificator.updateUser(userToWorkOn, fullName, emailAddress, tracker)) modified = true;
	            if (userModificator.updateUserGroups(userToWorkOn, groups, reallyRemoveFromGroups, addNonExistingGroups, tracker)) modified = true;
            }
        }

        PrincipalAndModified returnValue = new PrincipalAndModified();
        returnValue.principal = userToWorkOn;
        returnValue.modified = modified;
        return returnValue;
	}
}
