/*
 * Wraps a Seraph DefaultAuthenticator supplied by subclasses. Logout delegates to it directly,
 * while invokeAuthoriseUserAndEstablishSession calls its authoriseUserAndEstablishSession method
 * by reflection, with access checks lifted, to authorise a user and establish a session.
 * Reflection failures and exceptions thrown by that method reach callers as
 * AuthenticatorHookException.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that calls some shared code needed in multiple subclasses.
 */
public abstract class AbstractAuthenticatorHook implements AuthenticatorHook {

	private final Logger logger = LoggerFactory.getLogger(AbstractAuthenticatorHook.class);
	
	/**
	 * Both logout and the reflective call act on the instance returned here.
	 */
	protected abstract DefaultAuthenticator getAuthenticator();

	@Override
	public boolean logout(HttpServletRequest req, HttpServletResponse resp)
			throws AuthenticatorException {
		logger.debug("Calling Authenticator.logout()");
		
		return getAuthenticator().logout(req, resp);		
	}
	
	protected boolean invokeAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, User principal) throws AuthenticatorHookException {
		// The method is looked up on DefaultAuthenticator itself with exactly these three
		// parameter types; invoke still dispatches to an override in the authenticator's subclass.
		Class<?> authenticatorClass = DefaultAuthenticator.class;
		String methodName = "authoriseUserAndEstablishSession";
		Class<?> parameterTypes[] = {HttpServletRequest.class, HttpServletResponse.class, Principal.class};
		Object parameters[] = {httpServletRequest, httpServletResponse, principal};
		
		try {
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			// Allows a non-public method to be called; if access is refused, the SecurityException
			// is wrapped below.
			methodToInvoke.setAccessible(true);
			Object returnValue = methodToInvoke.invoke(getAuthenticator(), parameters);
			
			if (!(returnValue instanceof Boolean)) {
				throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName());
			}
			return (Boolean)returnValue;
		} catch (NoSuchMethodException e) {
			throw new AuthenticatorHookException("Calling authoriseUserAndEstablishSession() via reflection failed.", e);
		} catch (SecurityException e) {
			throw new AuthenticatorHookException("Calling authoriseUserAndEstablishSession() via reflection failed.", e);
		} catch (IllegalAccessException e) {
			throw new AuthenticatorHookException("Calling authoriseUserAndEstablishSession() via reflection failed.", e);
		} catch (InvocationTargetException e) {
			// Wraps the method's own exception rather than the reflection wrapper, so callers see
			// the real cause.
			throw new AuthenticatorHookException("authoriseUserAndEstablishSession() threw exception", e.getCause());
		}
	}
}
