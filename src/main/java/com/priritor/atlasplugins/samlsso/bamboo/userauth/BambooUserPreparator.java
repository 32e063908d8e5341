/*
 * Prepares the Bamboo account for a SAML login by looking up the user ID and creating the account
 * through BambooUserModificator when it is missing and creation is allowed. A user that is not
 * flagged as SAML-created is left untouched unless updateExisting is set. In every other case
 * reactivation, attribute update and group sync can run. The result pairs the user with a modified
 * flag, and the tracker gets the created and updated flags.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.user.User;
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

@BambooComponent
public class BambooUserPreparator extends AbstractUserPreparator {
    private static final Logger logger = LoggerFactory.getLogger(BambooUserPreparator.class);

    private final BambooUserManager bambooUserManager;
    private final BambooUserModificator bambooUserModificator;

    @Autowired
    public BambooUserPreparator(
            PluginConfiguration pluginConfiguration,
            @BambooImport BambooUserManager bambooUserManager,
            BambooUserModificator bambooUserModificator,
            ReadOnlyModeDetector readOnlyModeDetector) {
        super(pluginConfiguration, readOnlyModeDetector);
        this.bambooUserManager = bambooUserManager;
        this.bambooUserModificator = bambooUserModificator;
    }


    /**
     * Returns null, not an exception, when the user is missing and creation is disabled. A failure
     * inside createUser propagates as UserPreparationException.
     */
    @Override
    public PrincipalAndModified doPrepareUser(
            Principal principal,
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

        boolean added = false;
        boolean modified = false;
        User user = bambooUserManager.getUser(userid);
        boolean createdWithSAML = false;
        if (user == null) {
            if( !enableUserCreation ) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Creating new users is disabled, not creating {}", userid);
                return null;
            }
            logger.info("Creating user {}", userid);
            // The new user already has the asserted name, e-mail and groups, so the later steps
            // run only group sync for it, which then usually finds no change.
            user = bambooUserModificator.createUser(userid, fullName, emailAddress, groups, addNonExistingGroups, tracker);
            added = true;
            modified = true;
            createdWithSAML = true;
            tracker.setCreatedUser(true);
        } else {
            // For an existing user, the stored flag decides whether the user counts as
            // SAML-created and thereby whether groups may be removed.
            createdWithSAML = bambooUserModificator.isSAMLUser(user);
        }
        // For example, a user that was not created through SAML, with updateExisting false, gets
        // no reactivation, attribute or group changes and returns modified false.
        if (!createdWithSAML && !updateExisting) {
            logger.info("User {} has not been created by us and updating existing users is disabled, leaving untouched.", userid);
            tracker.setUpdatedUser(false);
        } else {
            if( !added ) {
                logger.info("Updating user {}", userid);
                // The BambooUser form is loaded by ID for enableUser, while updateUser and group
                // sync use the User found above.
                BambooUser bambooUser = bambooUserManager.getBambooUser(userid);
                if( enableUserReactivation ) {
                    if( bambooUserModificator.enableUser( bambooUser, tracker )){
                        modified = true;
                    }
                }else{
                    tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Reactivating inactive users is disabled for this IdP, not doing it for user {}", bambooUser.getName());
                }
                // Runs after reactivation, so the enabled state that updateUser re-reads and keeps
                // includes any reactivation just saved.
                if( bambooUserModificator.updateUser(user, fullName, emailAddress, tracker) ) modified = true;
            }
            // Group removal is requested only for SAML-created users; updateUserGroups also checks
            // the stored flag again itself.
            boolean reallyRemoveFromGroups = removeFromGroups && createdWithSAML;
            if( removeFromGroups && !reallyRemoveFromGroups ) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Not removing any groups because this is not a SAML-created user");
            }
            if( bambooUserModificator.updateUserGroups(user, groups, reallyRemoveFromGroups, addNonExistingGroups, tracker) ) modified = true;
        }
        // Set on every path that returns a result, so on the untouched path the tracker ends with
        // updated false.
        tracker.setUpdatedUser(modified);
        PrincipalAndModified principalAndModified = new PrincipalAndModified();
        // The Bamboo User object serves as the Principal handed back to the caller.
        principalAndModified.principal = user;
        principalAndModified.modified = modified;
        return principalAndModified;
    }
}
