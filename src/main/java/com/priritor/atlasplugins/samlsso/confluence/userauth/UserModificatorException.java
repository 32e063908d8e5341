/*
 * Exception for failures inside UserModificator operations. Each constructor forwards its message,
 * its cause or both, together with the attempt's AuthenticationTracker, to
 * UserPreparationException, so code that catches the parent type also catches this one.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.UserPreparationException;

public class UserModificatorException extends UserPreparationException {

	private static final long serialVersionUID = 1L;

	public UserModificatorException(String message, AuthenticationTracker tracker) {
		super(message, tracker);
	}

	public UserModificatorException(Throwable cause, AuthenticationTracker tracker) {
		super(cause, tracker);
	}

	public UserModificatorException(String message, Throwable cause, AuthenticationTracker tracker) {
		super(message, cause, tracker);
	}
}
