/*
 * Creates and changes Confluence users on behalf of SAML single sign-on: it adds users without a
 * password and tags them with a user property, updates full name and email, syncs group
 * membership, activates or deactivates accounts, and reads the tag back. Each method that changes
 * data first makes a member of confluence-administrators the authenticated user of the current
 * thread, so the UserAccessor calls that follow run as that user. The change methods return true
 * only when they found something to change.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.security.password.Credential;
import com.google.common.base.Objects;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserModificatorImpl implements UserModificator {
    private static final Logger logger = LoggerFactory.getLogger(UserModificatorImpl.class);

    private final UserAccessor userAccessor;

    public UserModificatorImpl(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public ConfluenceUser createUser(String username, String displayName,
            String emailAddress) throws UserModificatorException {
        impersonateExecutionUser();

        DefaultUser newDefaultUser = new DefaultUser();
        newDefaultUser.setName(username);
        newDefaultUser.setFullName(displayName);
        newDefaultUser.setEmail(emailAddress);
        // The account is created with Credential.NONE, so no password is set for it.
        ConfluenceUser newUser = userAccessor.createUser(newDefaultUser,
                Credential.NONE);
        PropertySet userProperties = userAccessor.getPropertySet(newUser);
        // isSAMLCreated reads this flag back to tell accounts made here apart from others.
        userProperties.setBoolean("createdFromSAMLSingleSignOn",
                true);
        userAccessor.saveUser(newUser);

        return newUser;
    }

    @Override
    public boolean updateUser(ConfluenceUser appUser, String newFullName,
            String newEmailAddress) throws UserModificatorException {
        impersonateExecutionUser();
        boolean changed = false;
        // Copies appUser and overwrites only the fields that differ; Objects.equal is null-safe,
        // so a null stored email and a null new email count as equal and do not trigger a save.
        DefaultUser templateUser = new DefaultUser(appUser);
        if (!Objects.equal(appUser.getFullName(), newFullName)) {
            changed = true;
            templateUser.setFullName(newFullName);
        }
        if (!Objects.equal(appUser.getEmail(), newEmailAddress)) {
            changed = true;
            templateUser.setEmail(newEmailAddress);
        }
        if (changed) {
            userAccessor.saveUser(templateUser);
        }
        return changed;
    }

    @Override
    public boolean updateUserGroups(ConfluenceUser appUser,
            Collection<String> groups, boolean remove)
            throws UserModificatorException {
        impersonateExecutionUser();
        List<String> currentGroups = userAccessor.getGroupNames(appUser);
        List<String> groupsToRemove = new ArrayList<String>();
        List<String> groupsToAdd = new ArrayList<String>();
        // With remove=true, current groups [a, b] and groups [b, c] give groupsToRemove [a] and
        // groupsToAdd [c]; with remove=false only c is added and a stays.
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
        if (groupsToAdd.isEmpty() && groupsToRemove.isEmpty()) {
            return false;
        }
        for (String groupName : groupsToAdd) {
            Group group = userAccessor.getGroup(groupName);
            // A group name with no matching group is skipped with a warning, yet the method still
            // returns true because the computed difference was non-empty.
            if (group != null) {
                userAccessor.addMembership(group, appUser);
            } else {
                logger.warn("Group {} does not exist.", groupName);
            }
        }
        for (String groupName : groupsToRemove) {
            Group group = userAccessor.getGroup(groupName);
            if (group != null) {
                userAccessor.removeMembership(group, appUser);
            } else {
                logger.warn("Group {} does not exist.", groupName);
            }
        }
        return true;
    }

    @Override
    public boolean enableUser(ConfluenceUser appUser)
            throws UserModificatorException {
        impersonateExecutionUser();
        // Returns true only when the state actually flips; enableUser on an active user does
        // nothing and returns false, and disableUser mirrors this.
        if (userAccessor.isDeactivated(appUser)) {
            userAccessor.reactivateUser(appUser);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean disableUser(ConfluenceUser appUser)
            throws UserModificatorException {
        impersonateExecutionUser();
        if (!userAccessor.isDeactivated(appUser)) {
            userAccessor.deactivateUser(appUser);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This function sets an admin as authenticated user of the current thread
     * to use admin-permissions.
     */
    private void impersonateExecutionUser() {
        Group adminGroup = userAccessor.getGroup("confluence-administrators");
        Iterable<ConfluenceUser> adminUsers = userAccessor
                .getMembers(adminGroup);
        ConfluenceUser user = null;
        // Only the first member the accessor's iterator yields is used, so which admin is picked
        // depends on that order.
        for (Iterator<ConfluenceUser> it = adminUsers.iterator(); it.hasNext();) {
            user = it.next();
            break;
        }
        if (user != null) {
            logger.debug("Impersonating admin user {}.", user.getName());
            // The previous thread user is neither saved nor restored by this class, so this admin
            // stays set on the thread after the calling method returns.
            AuthenticatedUserThreadLocal.set(user);
        } else {
            // Without an admin the caller carries on as the current thread user; the problem is
            // only logged.
            logger.error("No admin user found, not impersonating.");
        }
    }

    @Override
    public boolean isSAMLCreated(ConfluenceUser appUser) {
        PropertySet userProperties = userAccessor.getPropertySet(appUser);
        return userProperties
                .getBoolean("createdFromSAMLSingleSignOn");
    }

}
