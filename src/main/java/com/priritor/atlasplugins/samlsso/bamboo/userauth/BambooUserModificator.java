/*
 * Creates, updates, reactivates and regroups Bamboo users through BambooUserManager, and records
 * each outcome in the supplied AuthenticationTracker. createUser turns down null attributes, adds
 * the user with its groups and sets a boolean flag in the user's property set; isSAMLUser reads
 * that flag back. updateUserGroups removes memberships only when removal is requested and that
 * flag is set on the user. The update methods return true when they saved a change and false when
 * they skipped or found nothing to do.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.security.password.Credential;
import com.opensymphony.module.propertyset.PropertySet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.UserPreparationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class BambooUserModificator {
    private static final Logger logger = LoggerFactory.getLogger(BambooUserModificator.class);

    /**
     * Property-set key for the SAML-creation flag: createUser writes it and isSAMLUser reads it,
     * so both must use this same key.
     */
    private static final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";
    private final BambooUserManager bambooUserManager;

    @Autowired
    public BambooUserModificator(@BambooImport BambooUserManager bambooUserManager) {
        this.bambooUserManager = bambooUserManager;
    }

    /**
     * Null username, full name or e-mail throws UserPreparationException; empty strings pass. When
     * addNonExistingGroups is false, unknown group names are removed from the caller's collection
     * itself, so the caller sees the filtered list. For example, with groups [dev, ops], no ops
     * group and the flag false, the user is added to dev only and groups becomes [dev].
     */
    User createUser(String username, String fullName, String emailAddress, Collection<String> groups, boolean addNonExistingGroups, AuthenticationTracker tracker) throws UserPreparationException {
        if (username == null) {
            throw new UserPreparationException("Creating user failed due to incomplete user attributes. Username is empty.", tracker);
        }
        if (fullName == null) {
            throw new UserPreparationException("Creating user failed due to incomplete user attributes. Fullname is empty", tracker);
        }
        if (emailAddress == null) {
            throw new UserPreparationException("Creating user failed due to incomplete user attributes. E-Mail is empty", tracker);
        }
        if (!addNonExistingGroups) groups.removeIf(groupname -> bambooUserManager.getGroup(groupname) == null);
        // The groups are copied into a new ArrayList for addUser. The password argument is the
        // string form of Credential.NONE.
        User newUser = bambooUserManager.addUser(username, Credential.NONE.toString(), emailAddress, fullName,"", new ArrayList<>(groups));
        // A null result from addUser is turned into an exception, so callers never receive a null
        // user from this method.
        if (newUser == null) {
            throw new UserPreparationException(
                    "Creating user failed for username '" + username + "', new user was not found."
                    , tracker);
        } else {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Successfully created user {}", username);
            // Mark the user so later logins know it was created through SAML
            PropertySet userProperties = bambooUserManager.getPropertySet(newUser);
            userProperties.setBoolean(SAMLSSOATTRIBUTEKEY, true);
            // The user is saved after the flag is set in its property set.
            bambooUserManager.saveUser(newUser);
        }
        return newUser;
    }

    /**
     * The checks run in order: read-only directory, then null full name, then null e-mail, then a
     * user that can't be found; each returns false without saving. Once all pass it always saves
     * and returns true, even if the new values equal the old ones.
     */
    boolean updateUser(User user, String newFullName, String newEmailAddress, AuthenticationTracker tracker) {
        if (bambooUserManager.isReadOnly(user)) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "User '{}' is read only in this directory and won't be updated even though user update is enabled in settings.", user.getName());
            return false;
        }
        if (newFullName == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Updating user failed due to incomplete user attributes. Fullname is empty.");
            return false;
        }
        if (newEmailAddress == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Updating user failed due to incomplete user attributes. E-Mail is empty.");
            return false;
        }
        // The user is loaded again by name, so the enabled state copied below comes from the
        // stored record rather than from the passed object.
        User existingUser = bambooUserManager.getUser(user.getName());
        if (existingUser == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Existing user is null. Update failed.");
            return false;
        }
        // The replacement record keeps the stored enabled flag, so an attribute update never
        // activates or deactivates the user.
        DefaultUser defaultUser = new DefaultUser(user.getName(),newFullName,newEmailAddress, existingUser.isEnabled());
        bambooUserManager.saveUser(defaultUser);
        return true;
    }

    /**
     * Adds the user to wanted groups they lack, and with removal allowed drops groups that are not
     * wanted. For example, with current groups [a, b] and wanted [b, c], c is added and a is
     * removed. Returns true only if a membership changed; creating a group alone does not count.
     */
    boolean updateUserGroups(User user, Collection<String> groups, boolean removeFromGroups, boolean addNonExistingGroups, AuthenticationTracker tracker) {
        if( bambooUserManager.isReadOnly(user)){
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Groups for user '{}' are read only in this directory and won't be updated even though user update is enabled in settings.", user.getName());
            return false;
        }
        List<String> existingGroups = bambooUserManager.getGroupNamesAsList(user);
        Set<String> groupNamesToAdd = new HashSet<>();
        for (String group : groups) {
            if (!existingGroups.contains(group)) {
                groupNamesToAdd.add(group);
            }
        }

        // Each group is created in its own try block, so one failed creation is logged and the
        // loop goes on with the remaining names.
        if( addNonExistingGroups){
            for( String groupName : groupNamesToAdd) {
                try {
                    Group groupObject = bambooUserManager.getGroup(groupName);
                    if (groupObject == null) {
                        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Group {} does not exist", groupName);
                        bambooUserManager.addGroup(groupName);
                        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Created group {}", groupName);
                    }
                } catch( RuntimeException e){
                    tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Creating group {} failed.", groupName, e);
                }
            }
        }

        // Computed even when removal is off, so that removal-only differences still reach the
        // no-change check below.
        Set<String> groupNamesToRemove = new HashSet<>();
        for (String existingGroup : existingGroups) {
            if (!groups.contains(existingGroup)) {
                groupNamesToRemove.add(existingGroup);
            }
        }

        if (groupNamesToAdd.isEmpty() && groupNamesToRemove.isEmpty()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "No group change necessary for {}", user.getName());
            return false;
        }
        boolean modified = false;
        for (String groupname : groupNamesToAdd) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Adding user {} to group {}", user.getName(), groupname);
            // Looked up again because a group may still be missing when creation is off or failed;
            // such groups are logged and skipped.
            Group group = bambooUserManager.getGroup(groupname);
            if (group != null) {
                bambooUserManager.addMembership(groupname, user.getName());
                modified = true;
            } else {
                tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Group {} does not exist.", groupname);
            }
        }
        // Removal needs both the caller's flag and the SAML-created flag on the user, so a caller
        // passing true cannot strip groups from other users.
        if( removeFromGroups && isSAMLUser(user)) {
            for (String groupname : groupNamesToRemove) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Remove user {} from group {}", user.getName(), groupname);
                bambooUserManager.removeMembership(groupname, user.getName());
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Returns the flag that createUser stores under the shared key.
     */
    boolean isSAMLUser(User user){
        PropertySet userProperties = bambooUserManager.getPropertySet(user);
        return userProperties.getBoolean(SAMLSSOATTRIBUTEKEY);
    }

    /**
     * An already enabled user returns false with nothing saved. Otherwise the method copies the
     * user, sets enabled on the copy and saves it.
     */
    boolean enableUser(User user, AuthenticationTracker tracker) {
        if( user.isEnabled() ){
            return false;
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO,"Activating user {}", user.getName());
        DefaultUser defaultUser = new DefaultUser(user);
        defaultUser.setEnabled(true);
        bambooUserManager.saveUser(defaultUser);
        return true;
    }
}
