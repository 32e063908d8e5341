/*
 * Forwards logout for the AuthenticatorHook contract to a Seraph DefaultAuthenticator supplied by
 * each subclass, logging a debug line before delegating.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthenticatorHook implements AuthenticatorHook {

	private final Logger logger = LoggerFactory.getLogger(AbstractAuthenticatorHook.class);

	protected abstract DefaultAuthenticator getAuthenticator();

	@Override
	public boolean logout(HttpServletRequest req, HttpServletResponse resp) throws AuthenticatorException {
		logger.debug("Calling Authenticator.logout()");
		// Returns the authenticator's own logout result and lets any AuthenticatorException
		// propagate unchanged.
		return getAuthenticator().logout(req, resp);

	}
}
