package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared code of the hooks into a Seraph-based host: session, remember-me cookie, logout and the audit of the login.
 */
public abstract class AbstractAuthenticatorHook implements AuthenticatorHook, AuthenticatorDetector {

    private static final Logger logger = LoggerFactory.getLogger(AbstractAuthenticatorHook.class);

    private final AuditLogService auditLogService;

    protected AbstractAuthenticatorHook(@Nonnull AuditLogService auditLogService) {
        this.auditLogService = auditLogService;
    }

    protected abstract DefaultAuthenticator getAuthenticator();

    /**
     * Establish the host's session for the principal
     *
     * @return true if the user was logged in
     */
    public abstract boolean doAuthoriseUserAndEstablishSession(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nullable Principal principal, boolean sdCustomerLogin, @Nonnull AuthenticationTracker tracker);

    @Override
    public boolean authoriseUserAndEstablishSession(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Principal principal,
            boolean setRememberMe, boolean serviceDeskCustomerLogin, @Nonnull AuthenticationTracker tracker) {
        boolean authenticated = doAuthoriseUserAndEstablishSession(request, response, principal, serviceDeskCustomerLogin, tracker);
        if (authenticated) {
            if (setRememberMe) {
                addRememberMeCookie(request, response, principal.getName(), tracker);
            }
            auditLogService.logLogin(principal.getName(), tracker.getTrackerId());
        }
        return authenticated;
    }

    @Override
    public boolean logout(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull AuthenticationTracker tracker) {
        logger.debug("Calling Authenticator.logout()");
        try {
            return getAuthenticator().logout(request, response);
        } catch (AuthenticatorException e) {
            throw new AuthenticatorHookException(e, tracker);
        }
    }

    @Override
    public void addRememberMeCookie(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull String username,
            @Nonnull AuthenticationTracker tracker) {
        SecurityConfigFactory.getInstance().getRememberMeService().addRememberMeCookie(request, response, username);
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Added remember-me cookie for {}", username);
    }

    @Override
    public boolean isAuthenticatorBased() {
        return true;
    }
}
