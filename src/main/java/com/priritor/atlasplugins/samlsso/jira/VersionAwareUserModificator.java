/*
 * Chooses, once at construction, which Jira user-management implementation to use, then forwards
 * every UserModificator call to it unchanged. It reads the leading number of the Jira version
 * string from ApplicationProperties. A value of 7 or above selects JIRA7UserModificatorImpl, which
 * also gets the user service and preferences manager; anything else selects the JIRA6
 * implementation. The choice is fixed for the object's lifetime, so no later call re-checks the
 * version.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.jira.compatibility.JIRA6UserModificatorImpl;
import com.priritor.atlasplugins.samlsso.jira.compatibility.UserModificator;
import com.priritor.atlasplugins.samlsso.jira.compatibility.UserModificatorException;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionAwareUserModificator implements UserModificator {

	/**
	 * Set exactly once in the constructor; all six interface methods pass their arguments straight
	 * through to it and return its result or propagate its exception.
	 */
	private final UserModificator delegate;
	private static final Logger logger = LoggerFactory.getLogger(VersionAwareUserModificator.class);

	public VersionAwareUserModificator(CrowdService crowdService, CrowdDirectoryService crowdDirectoryService, UserUtil userUtil, UserService userService, GroupManager groupManager, ApplicationProperties applicationProperties, UserPreferencesManager userPreferencesManager) {
		String jiraVersionString = applicationProperties.getVersion();
		if (isJira7OrLater(jiraVersionString)) {
			logger.info("This is JIRA 7 or later, instantiating JIRA7UserModificatorImpl");
			delegate = new JIRA7UserModificatorImpl(crowdService, crowdDirectoryService, userUtil, groupManager, userService, userPreferencesManager);
		} else {
			logger.info("This is earlier than JIRA 7, instantiating JIRA6UserModificatorImpl");
			// The older implementation takes no UserService or UserPreferencesManager, so those
			// two constructor arguments go unused on this branch.
			delegate = new JIRA6UserModificatorImpl(crowdService, crowdDirectoryService, userUtil, groupManager);
		}
	}

	/**
	 * Counts leading digits, at most nine so the parsed value always fits in an int, and compares
	 * that major number with 7. For example, "7.13.0" stops at end 1 and parses 7, giving true;
	 * "10.3" parses 10, giving true; "6.4" parses 6, giving false. An empty string, or one
	 * starting with a non-digit, leaves end at 0 and yields false, which picks the older
	 * implementation.
	 */
	private static boolean isJira7OrLater(String version) {
		int end = 0;
		while (end < version.length() && end < 9 && Character.isDigit(version.charAt(end))) {
			end++;
		}
		return end > 0 && Integer.parseInt(version.substring(0, end)) >= 7;
	}

	@Override
	public ApplicationUser createUser(String username, String displayName, String emailAddress, Long directoryIdForNewUser) throws UserModificatorException {
		return delegate.createUser(username, displayName, emailAddress, directoryIdForNewUser);
	}

	@Override
	public boolean updateUser(ApplicationUser appUser, String newFullName, String newEmailAddress) throws UserModificatorException {
		return delegate.updateUser(appUser, newFullName, newEmailAddress);
	}

	@Override
	public boolean updateUserGroups(ApplicationUser appUser, Collection<String> groups, boolean removeFromGroups) throws UserModificatorException {
		return delegate.updateUserGroups(appUser, groups, removeFromGroups);
	}

	@Override
	public boolean enableUser(ApplicationUser appUser) throws UserModificatorException {
		return delegate.enableUser(appUser);
	}

	@Override
	public boolean disableUser(ApplicationUser appUser) throws UserModificatorException {
		return delegate.disableUser(appUser);
	}

	@Override
	public boolean isSAMLUser(ApplicationUser appUser) {
		// Unlike the other delegated calls, this one declares no UserModificatorException.
		return delegate.isSAMLUser(appUser);
	}

}
