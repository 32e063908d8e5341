/*
 * Two stateless static helpers: one builds JIRA's LoginEvent for an embedded crowd User, the other
 * records a login attempt in the given LoginStore.
 */
package com.priritor.atlasplugins.samlsso.jira.compatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.security.login.LoginStore;

public class JIRA6LoginNotificator {
	
	public static LoginEvent createLoginEvent(User user) {
		return new LoginEvent(user);
	}
	
	public static void recordLoginEvent(User user, LoginStore loginStore, boolean successful) {
		loginStore.recordLoginAttempt(user, successful);
	}

}
