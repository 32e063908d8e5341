package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The host's side of a login: creates the session of the user and sends the browser on.
 */
public interface LoginHandler {

    /**
     * Called by the {@link SAMLWrapper} after it accepted a Response: logs in the user the login information names
     * and redirects.
     *
     * @param relayState   the RelayState that came with the Response
     * @param sessionIndex the SessionIndex of the assertion, kept for single logout
     * @param nameId       the NameID of the assertion, kept for single logout
     * @param idpId        the entity id of the IdP
     */
    void login(HttpServletRequest request, HttpServletResponse response, LoginInformation loginInformation,
               String relayState, SAMLAuthenticationTracker tracker, String sessionIndex, String nameId, String idpId)
        throws LoginHandlerException, IOException;

    /** Logs in the user a one-time token was issued for (the second hop after the user was modified). */
    void authenticateByToken(HttpServletRequest request, HttpServletResponse response, String token,
                             boolean setRememberMe, SAMLAuthenticationTracker tracker)
        throws LoginHandlerException, IOException;
}
