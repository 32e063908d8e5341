/*
 * Holds the outcome of handling one SAML response: a success flag, user id, optional reason, user
 * details, raw attributes and three update flags. The full constructor takes name, email and
 * groups from the caller, while the shorter one leaves name and email null and groups empty.
 * Getters hand back the stored references as they are.
 */
package com.priritor.samlprocessor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SAMLResponseContent {
  private final boolean success;
  private final String userid;
  private final String fullName;
  private final String emailAddress;
  private final List<String> groups;
  private final boolean updateUser;
  private final boolean removeFromGroups;
  private final boolean updateExisting;
  private String reason;

  /**
   * Full constructor including the user's name, email address and groups
   */
  public SAMLResponseContent(boolean success, String userid, String reason, String fullName, String emailAddress, List<String> groups, Map<String, List<String>> attributes,
      boolean updateUser, boolean removeFromGroups, boolean updateExisting) {
    super();
    this.success = success;
    this.userid = userid;
    this.reason = reason;
    this.attributes = attributes;
    this.fullName = fullName;
    this.emailAddress = emailAddress;
    // The caller's list is stored without copying, so later changes the caller makes to it show
    // through getGroups().
    this.groups = groups;
    this.updateUser = updateUser;
    this.removeFromGroups = removeFromGroups;
    this.updateExisting = updateExisting;
  }

  /**
   * Constructor without name and email address; the group list is empty
   */
  public SAMLResponseContent(boolean success, String userid, String reason, Map<String, List<String>> attributes, boolean updateUser, boolean removeFromGroups,
      boolean updateExisting) {
    super();
    this.success = success;
    this.userid = userid;
    this.reason = reason;
    this.attributes = attributes;
    // Callers of getFullName and getEmailAddress must expect null when this constructor was used.
    this.fullName = null;
    this.emailAddress = null;
    // Collections.emptyList() is immutable, so adding to the list from getGroups() here throws
    // UnsupportedOperationException.
    this.groups = Collections.emptyList();
    this.updateUser = updateUser;
    this.removeFromGroups = removeFromGroups;
    this.updateExisting = updateExisting;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getUserid() {
    return userid;
  }



  public String getReason() {
    return reason;
  }

  /**
   * Although declared after the constructors, this final field must still be assigned in both of
   * them, which each does.
   */
  private final Map<String, List<String>> attributes;

  public Map<String, List<String>> getAttributes() {
    return attributes;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public List<String> getGroups() {
    return groups;
  }

  public boolean isUpdateUser() {
    return updateUser;
  }

  public boolean isRemoveFromGroups() {
    return removeFromGroups;
  }

  public boolean isUpdateExisting() {
    return updateExisting;
  }

}
