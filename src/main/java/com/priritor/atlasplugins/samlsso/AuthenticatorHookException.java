package com.priritor.atlasplugins.samlsso;

/**
 * Thrown when there is a problem establishing the session for an already authorized user
 */
public class AuthenticatorHookException extends RuntimeException {

	/**
	 * Because this extends RuntimeException, methods that throw it need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	public AuthenticatorHookException(String message) {
		super(message);
	}

	public AuthenticatorHookException(Throwable cause) {
		super(cause);
	}

	public AuthenticatorHookException(String message, Throwable cause) {
		super(message, cause);
	}

}
