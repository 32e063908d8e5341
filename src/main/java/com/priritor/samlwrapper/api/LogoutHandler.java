package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The host's side of a logout.
 */
public interface LogoutHandler {

    /** Ends the local session. */
    void logout(HttpServletRequest request, HttpServletResponse response, SAMLAuthenticationTracker tracker)
        throws LogoutHandlerException, IOException;

    /** Sends the browser to the logged-out page or the configured logout URL. */
    void showLoggedOutPage(HttpServletRequest request, HttpServletResponse response, SAMLAuthenticationTracker tracker)
        throws ServletException, IOException;
}
