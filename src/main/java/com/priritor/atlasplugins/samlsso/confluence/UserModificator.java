package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collection;

/**
 * Confluence specific user modification.
 * 
 * The operations that modify user information need to be handled in a
 * Confluence way, these operations are considered "user management" operations,
 * while the rest can (for the most part) be handled by the standard Crowd user
 * and group lookups.
 * 
 */
public interface UserModificator {
  /**
   * Key used to set special attribute on user which have been created by us.
   */
  public static final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";

  /**
   * Create a user with the given details.
   * 
   * @param username The username for the new user
   * @param displayname The display name
   * @param email The email address
   * @return the new Confluence user if successful
   * @throws UserModificatorException if it was not possible to modify the user.
   */
  public ConfluenceUser createUser(String username, String displayname, String email)
      throws UserModificatorException;

  /**
   * Update the user with the given details.
   * 
   * @param user The Confluence user to update.
   * @param displayname The display name
   * @param email the email address
   * @return true if the user was modified, false otherwise
   * @throws UserModificatorException if it was not possible to modify the user.
   */
  public boolean updateUser(ConfluenceUser user, String displayname, String email)
      throws UserModificatorException;

  /**
   * Update the groups of this user.
   * 
   * @param user The Confluence user
   * @param groups A set of groups the user should be a member of.
   * @param removeFromOtherGroups remove the user from all other groups.
   * @return true if the user membership was changed.
   */
  public boolean updateUserGroups(ConfluenceUser user, Collection<String> groups, boolean removeFromOtherGroups)
      throws UserModificatorException;

  /**
   * Enable the user
   * 
   * @param user the Confluence user
   * @return true if activation was changed
   */
  public boolean enableUser(ConfluenceUser user)
      throws UserModificatorException;

  /**
   * Disable the user
   * 
   * @param user the Confluence user
   * @return true if state was changed
   */
  public boolean disableUser(ConfluenceUser user)
      throws UserModificatorException;

  /**
   * Is this a user created by us through SAML?
   * 
   * @param user the Confluence user
   * @return true if this user was created using SAML
   */
  public boolean isSAMLCreated(ConfluenceUser user);
}
