package com.priritor.atlasplugins.samlsso;

import com.atlassian.seraph.auth.AuthenticatorException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Defines an abstract hook interface for the Seraph default authenticator.
 */
public interface AuthenticatorHook {
	/**
	 * Authorizes the user and establishes a login session for use. This is usually called after a successful user
	 * authentication step and thus user and password have been checked. This method does not reauthenticate the user.
	 * 
	 * @param req
	 *            the current request
	 * @param resp
	 *            the current response
	 * @param username
	 *            the username
	 * @return true if the user has been successfully authorized
	 * @throws AuthenticatorHookException
	 *             when there is a problem establishing the session, e.g. the user does not exist or there is no
	 *             permission running either functions of the default authenticator
	 */
	boolean authoriseUserAndEstablishSession(HttpServletRequest req, HttpServletResponse resp, String username)
			throws AuthenticatorHookException;

	/**
	 * Logs out the user - invalidates the user's session and performs all required steps of logout procedure
	 * 
	 * @param req
	 *            Http request
	 * @param resp
	 *            Http response
	 * @return true if logout has been executed successfully
	 * @throws AuthenticatorException
	 *             if any of the internal methods of default Authenticator throws it
	 */
	public boolean logout(HttpServletRequest req, HttpServletResponse resp) throws AuthenticatorException;

	/**
	 * Checks if the user is currently logged in.
	 * 
	 * @return true if the user session is active.
	 */
	public boolean isLoggedInUser();

}
