package com.priritor.atlasplugins.samlsso;

import com.atlassian.seraph.auth.AuthenticatorException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hook that can take part in establishing and ending a user session.
 */
public interface AuthenticatorHook
{
    /**
     * Authorises the given user and establishes a session.
     *
     * @param httpServletRequest     the incoming Http request
     * @param httpServletResponse    the outgoing Http response
     * @param username               the userid identified by the authentication process
     * @return                       whether the hook has handled the request
     * @throws AuthenticatorHookException
     *                               if the hook fails
     */
    boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String username) throws AuthenticatorHookException;

    /**
     * Logs the current user out.
     *
     * @param httpServletRequest     the incoming Http request
     * @param httpServletResponse    the outgoing Http response
     * @return                       whether the hook has handled the request
     * @throws com.atlassian.seraph.auth.AuthenticatorException if anything can't be done
     */
    boolean logout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws AuthenticatorException;
}
