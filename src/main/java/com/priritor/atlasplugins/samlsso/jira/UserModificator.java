package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.util.Collection;

/**
 * Provide the ability to create or update users.
 * 
 */
public interface UserModificator {
    /**
     * Attribute key for users created from SAML single sign-on
     */
    public final static String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";

    /**
     * Create the user with the given data and the given directoryId
     *
     * @param username
     * @param fullname
     * @param email
     * @param directoryId
     * @param tracker
     * @return user the newly created user object
     * @throws UserModificatorException
     */
    ApplicationUser createUser(String username, String fullname, String email, Long directoryId, AuthenticationTracker tracker) throws UserModificatorException;

    /**
     * Update the user with the given data.
     * 
     * @param username
     * @param fullname
     * @param email
     * @param tracker
     *
     * @return true if user was modified, false if nothing was changed
     * @throws UserModificatorException
     */
    boolean updateUser(String username, String fullname, String email, AuthenticationTracker tracker) throws UserModificatorException;

    /**
     * Update the user's group assignements
     * 
     * @param user
     * @param newGroups
     * @param leaveNewGroups
     *            If true, the user is only added and will not be removed from any other groups. If false, the user will always be removed from other groups that he's a
     *            member of
     * @param enforceGroups
     *            if the user must be a member of all listed groups (i.e. some groups cannot be left)
     * @param tracker
     * @return true if the user's group assignements were modified, false on no change
     */
    boolean updateUserGroups(ApplicationUser user, Collection<String> newGroups, boolean leaveNewGroups, boolean enforceGroups, final AuthenticationTracker tracker)
            throws UserModificatorException;

    /**
     * Enable the user if he's disabled
     * 
     * @param user
     * @param tracker
     * @return true on success, false if the user can't be modified
     * @throws UserModificatorException
     */
    public boolean enableUser(ApplicationUser user, AuthenticationTracker tracker) throws UserModificatorException;

    /**
     * Disable the user if he's enabled
     * 
     * @param user
     * @param tracker
     * @return true on success, false if the user can't be modified
     * @throws UserModificatorException
     */
    public boolean disableUser(ApplicationUser user, AuthenticationTracker tracker) throws UserModificatorException;

    /**
     * Check if the user is a SAML user
     * 
     * @param user
     * @return true if the user is a SAML user
     */
    boolean isSAMLUser(ApplicationUser user);
}
