package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;

/**
 * A common interface to allow interaction with different Atlassian application authenticators
 */
public interface AuthenticatorHook {

    /**
     * Authorize the user with the application and establish a session for them
     *
     * @param request
     *            the HttpServletRequest
     * @param response
     *            the current HttpServletResponse
     * @param principal
     *            a Principal of the user previously authenticated
     * @param setRememberMe
     *            whether a RememberMe cookie should be set
     * @param serviceDeskCustomerLogin
     *            whether a JIRA service desk customer login is being performed
     * @param tracker
     *            an authentication tracker
     * @return this method returns true if the authentication was successful, false otherwise
     * @throws AuthenticatorHookException
     *             thrown if an error occurs
     */
    boolean authoriseUserAndEstablishSession(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final Principal principal,
            boolean setRememberMe, boolean serviceDeskCustomerLogin, @Nonnull final AuthenticationTracker tracker) throws AuthenticatorHookException;

    /**
     * Destroy the session and authenticator-specific cookies
     *
     * @param request
     *            the HttpServletRequest
     * @param response
     *            the current HttpServletResponse
     * @param tracker
     *            an authentication tracker
     * @return this method returns true if the logout was successful, false otherwise
     * @throws AuthenticatorHookException
     *             thrown if an error occurs
     */
    boolean logout(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull final AuthenticationTracker tracker) throws AuthenticatorHookException;

    /**
     * Check whether the user accessing the application is already logged in, and therefore whether they are required to authenticate
     *
     * @param request
     *            the HttpServletRequest
     * @return true if the user is already logged in, false otherwise
     */
    boolean isLoggedInUser(@Nonnull HttpServletRequest request);

    /**
     * Add a cookie with a token that allows the user to authenticate later via their browser
     *
     * @param request
     *            the HttpServletRequest
     * @param response
     *            the current HttpServletResponse
     * @param username
     *            the user to set the cookie for
     * @param tracker
     *            an authentication tracker
     */
    void addRememberMeCookie(@Nonnull final HttpServletRequest request, @Nonnull final HttpServletResponse response, @Nonnull final String username,
            @Nonnull final AuthenticationTracker tracker);
}
