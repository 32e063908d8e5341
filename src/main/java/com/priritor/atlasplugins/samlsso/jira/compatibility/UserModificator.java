/*
 * Declares the user-management operations: create, update name and email, sync groups, enable,
 * disable, and a check for users created through this contract. The boolean methods report whether
 * a change was made, and failures surface as UserModificatorException.
 */
package com.priritor.atlasplugins.samlsso.jira.compatibility;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserModificator {

	/**
	 * The user attribute key written on creation and read by isSAMLUser. Interface fields are
	 * implicitly public, static and final.
	 */
	final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";

	public ApplicationUser createUser(String username, String displayName, String emailAddress, Long directoryIdForNewUser) throws UserModificatorException;

	public boolean updateUser(ApplicationUser appUser, String newFullName, String newEmailAddress) throws UserModificatorException;

	public boolean updateUserGroups(ApplicationUser appUser, Collection<String> groups, boolean removeFromGroup) throws UserModificatorException;

	public boolean enableUser(ApplicationUser appUser) throws UserModificatorException;

	public boolean disableUser(ApplicationUser appUser) throws UserModificatorException;

	public boolean isSAMLUser(ApplicationUser appUser);

}
