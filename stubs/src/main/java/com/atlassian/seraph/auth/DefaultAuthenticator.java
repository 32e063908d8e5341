// Stand-in for Atlassian Seraph's DefaultAuthenticator: keeps the logged-in user on the HTTP session; the host
// supplies the user lookup.
package com.atlassian.seraph.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.security.Principal;

public abstract class DefaultAuthenticator implements Authenticator {

    /** Session attribute holding the logged-in user. */
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    /** The host's user of that name, or null. */
    protected abstract Principal getUser(String username);

    /** Logs the principal in on the request's session; false if the host knows no such user. */
    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal) {
        if (principal == null || getUser(principal.getName()) == null) {
            return false;
        }
        request.getSession(true).setAttribute(LOGGED_IN_KEY, principal);
        return true;
    }

    @Override
    public boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(LOGGED_IN_KEY);
        }
        return true;
    }
}
