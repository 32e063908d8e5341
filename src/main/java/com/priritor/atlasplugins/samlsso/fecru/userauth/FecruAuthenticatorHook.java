/*
 * Connects the plugin to the product's own user manager. Logout invalidates the HTTP session, then
 * has the user manager log the request out, then marks the tracker as logged out. Whether a user
 * is logged in is judged only by the request's remote user. Establishing a session through this
 * hook is a no-op. The detector methods describe the product's authentication provider, which is
 * captured once at construction. One of them reads a private field of CustomAuth by reflection to
 * learn which plugin authenticator is installed.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.cenqua.fisheye.user.Auth;
import com.cenqua.fisheye.user.CustomAuth;
import com.cenqua.fisheye.user.UserManager;
import com.cenqua.fisheye.user.plugin.FishEyeAuthenticator;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;

import java.lang.reflect.Field;
import java.security.Principal;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent("authenticatorHook")
public class FecruAuthenticatorHook implements AuthenticatorHook, AuthenticatorDetector {

    private final static Logger logger = LoggerFactory.getLogger(FecruAuthenticatorHook.class);

    /**
     * Kept so that logout can revoke the remote user through the product.
     */
    private final UserManager userManager;
    /**
     * The authentication provider read from the user manager at construction; it is never
     * refreshed, so a provider swapped later is not seen by the detector methods.
     */
    private final Auth auth;

    @Autowired
    public FecruAuthenticatorHook(@FecruImport("fecruUserManager") UserManager userManager) {
        super();
        this.userManager = userManager;
        final Auth originalAuthenticator = userManager.getAuthenticationProvider();

        if (originalAuthenticator instanceof Auth) {
            this.auth = originalAuthenticator;
        } else {
            throw new AuthenticatorHookException("This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.", new AuthenticationTrackerImpl("INITIAL"));
        }
    }

    /* ############################## Active hook functions ############################## */

    /**
     * Performs no authentication; only logs the call and returns false.
     */
    @Override
    public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal, boolean setRememberMe, boolean sdCustomerLogin, AuthenticationTracker tracker) throws AuthenticatorHookException {

        logger.warn("FecruAuthenticatorHook.authoriseUserAndEstablishSession()");
        return false;
    }

    @Override
    public boolean logout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
        logger.debug("FecruAuthenticatorHook.logout()");
        // Passing false avoids creating a new session only to invalidate it at once.
        final HttpSession currentSession = req.getSession(false);
        if (currentSession != null) {
            // Invalidate the user's session.
            currentSession.invalidate();
        }

        // Revoke the remote user.
        userManager.logout(req, resp);
        // This method returns true in every case, including when no session existed.
        tracker.setStatus(AuthenticationTracker.Status.LOGGED_OUT);
        return true;
    }

    @Override
    public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String userid, AuthenticationTracker tracker) {
        // no remember-me cookie is set here
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        // A request with no authenticated remote user counts as logged out, whatever session
        // attributes it carries.
        return httpServletRequest.getRemoteUser() != null;
    }

    /* ############################## Passive hook functions ############################## */

    @Override
    public String getAuthenticatorClass() {
        // For example, a CustomAuth provider yields the canonical name of that class.
        return auth.getClass().getCanonicalName();
    }

    @Override
    public boolean isAuthenticatorBased() {
        // The three remaining flags are constants; only the deny-password check looks at the
        // provider.
        return true;
    }

    @Override
    public boolean isCrowdAuthenticator() {
        return false;
    }

    @Override
    public boolean isDenyPasswordAuthenticator() {
        // Any failure here yields false rather than an error. The possible failures are a missing
        // field, a provider that is not a CustomAuth (so the field cannot be read from it), and an
        // empty mPlugin (null pointer).
        try {
            Class<?> authenticatorClass = CustomAuth.class;
            Field authField = authenticatorClass.getDeclaredField("mPlugin");
            authField.setAccessible(true);
            // setAccessible(true) is needed because mPlugin is not public; the cast assumes the
            // field holds a FishEyeAuthenticator.
            FishEyeAuthenticator authenticator = (FishEyeAuthenticator) authField.get(auth);
            // The match is on the exact canonical class name, so a subclass of that authenticator
            // does not count.
            return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.FecruDenyPasswordAuthenticator");
        } catch (Exception e) {
            logger.debug("Detecting authenticator class failed", e);
            return false;
        }
    }

    @Override
    public boolean isNoSysadminDenyPasswordAuthenticator() {
        return false;
    }

}
