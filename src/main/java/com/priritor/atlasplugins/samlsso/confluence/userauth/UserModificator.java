package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.user.ConfluenceUser;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.util.Collection;

/**
 * Can create {@link ConfluenceUser}s and update them and their groups.
 */
public interface UserModificator {

	/**
	 * The key that's used to store that a user was created from SAML SSO in their profile
	 * so we know that their groups can be managed by this plugin.
	 */
	public static final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";

	/**
	 * Creates a new user with the given username, full name and email address, with no password credentials (can't log in directly).
	 * Logs a warning and throws an exception if the user couldn't be created.
	 * @param username The username.
	 * @param fullName The user's full name.
	 * @param emailAddress The user's email address.
	 * @param tracker The {@link AuthenticationTracker} instance for this authentication attempt.
	 * @return The created {@link ConfluenceUser} instance.
	 * @throws UserModificatorException on error.
	 */
	ConfluenceUser createUser(String username, String fullName, String emailAddress, AuthenticationTracker tracker) throws UserModificatorException;

	/**
	 * Updates the given {@link ConfluenceUser}'s full name and email address, if they differ from the current values.
	 * @param appUser The user.
	 * @param newFullName The new full name value.
	 * @param newEmailAddress The new email address value.
	 * @param tracker The {@link AuthenticationTracker} instance for this authentication attempt.
	 * @return true if the user was updated, false otherwise.
	 * @throws UserModificatorException on error.
	 */
	boolean updateUser(ConfluenceUser appUser, String newFullName, String newEmailAddress, AuthenticationTracker tracker) throws UserModificatorException;

	/**
	 * Synchronizes the given {@link ConfluenceUser}'s groups with the given {@link Collection}.
	 * If a group does not exist on Confluence, it will be created if addNonExistingGroups is true. If the user is not in the group yet, they will be added to it.
	 * Any group the user was a member of but is not in the collection, they are removed from if the remove flag is true.
	 * @param appUser The user.
	 * @param groups The {@link Collection} of group names the user should be in.
	 * @param remove If false, a user will never be removed from a group. If true, a user will be removed from groups not in the collection.
	 * @param addNonExistingGroups If true, groups given in {@link Collection} that don't exist on Confluence will be created.
	 * @param tracker The {@link AuthenticationTracker} instance.
	 * @return true if the groups have changed, otherwise false.
	 */
	boolean updateUserGroups(ConfluenceUser appUser, Collection<String> groups, boolean remove, boolean addNonExistingGroups, AuthenticationTracker tracker) throws UserModificatorException;

	/**
	 * Activates the given {@link ConfluenceUser}.
	 * @param appUser The user.
	 * @param tracker The {@link AuthenticationTracker} instance.
	 * @return true if the user's status was modified, otherwise false.
	 */
	boolean enableUser(ConfluenceUser appUser, AuthenticationTracker tracker) throws UserModificatorException;

	/**
	 * Deactivates the given {@link ConfluenceUser}.
	 * @param appUser The user.
	 * @param tracker The {@link AuthenticationTracker} instance.
	 * @return true if the user's status was modified, otherwise false.
	 */
	boolean disableUser(ConfluenceUser appUser, AuthenticationTracker tracker) throws UserModificatorException;

	/**
	 * Check if the given {@link ConfluenceUser} has been created via SAML.
	 * If yes, this plugin is allowed to disable them or modify their groups if set in the settings.
	 * @param appUser The user.
	 * @return true if the user was created via SAML, otherwise false.
	 */
	boolean isSAMLCreated(ConfluenceUser appUser);
}
