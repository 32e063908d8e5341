/*
 * A User copy whose display name, email address and active flag can be changed, tracking whether
 * any change happened. It is built either from an existing User or from a name and directory id
 * only. Setters compare the old and new value, log and set the modified flag only on a real
 * change, so isModified reports whether any setter altered a value since construction. Name
 * comparison and hashing ignore case.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.embedded.api.User;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutableUser implements User {

	private static final Logger log = LoggerFactory.getLogger(MutableUser.class);

	private String name;
	private long directoryId;
	private String displayName;
	private String emailAddress;
	private boolean active;
	/**
	 * Set only by the setters and never cleared.
	 */
	private boolean modified;


	public MutableUser(User user) {
		active = true;
		modified = false;
		directoryId = -1L;
		name = user.getName();
		directoryId = user.getDirectoryId();
		displayName = user.getDisplayName();
		emailAddress = user.getEmailAddress();
		active = user.isActive();
	}

	public MutableUser(String name, long directoryId) {
		active = true;
		modified = false;
		this.directoryId = -1L;
		this.name = name;
		this.directoryId = directoryId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Orders by lower-cased name, so "Bob" and "bob" compare as 0; a null name on either side
	 * throws NullPointerException.
	 */
	public int compareTo(User user) {
		return name.toLowerCase().compareTo(user.getName().toLowerCase());
	}

	public long getDirectoryId() {
		return directoryId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Sums the directory id's hash and the lower-cased name's hash; a null name contributes
	 * nothing.
	 */
	public int hashCode() {
		int ret = (new Long(directoryId)).hashCode();
		if (name != null)
			ret += name.toLowerCase().hashCode();
		return ret;
	}

	public boolean isModified() {
		return modified;
	}

	public void setDisplayName(String displayName) {
		// Null and "" count as equal, so replacing "" with null neither logs nor marks the user
		// modified.
		if (!equalsNullAsEmpty(this.displayName, displayName)) {
			log.debug("{}: changing displayName from '{}' to '{}'", name, this.displayName, displayName);
			this.displayName = displayName;
			modified = true;
		}
	}

	public void setEmailAddress(String emailAddress) {
		if (!equalsNullAsEmpty(this.emailAddress, emailAddress)) {
			log.debug("{}: changing emailAddress from '{}' to '{}'", name, this.emailAddress, emailAddress);
			this.emailAddress = emailAddress;
			modified = true;
		}
	}

	public void setActive(boolean active) {
		if (this.active != active) {
			log.debug("{}: changing active from '{}' to '{}'", name, this.active, active);
			this.active = active;
			modified = true;
		}
	}

	/**
	 * Maps null to "" before comparing, so (null, "") gives true and (null, "a") gives false.
	 */
	public static boolean equalsNullAsEmpty(String str1, String str2) {
		if (str1 == null)
			str1 = "";
		if (str2 == null)
			str2 = "";
		return Objects.equals(str1, str2);
	}

}
