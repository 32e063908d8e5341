/*
 * Adapts the shared authenticator-hook contract to Bamboo by delegating session creation to the
 * DefaultAuthenticator that Seraph is configured with. That authenticator is captured once in the
 * constructor, which refuses to build the component for any other authenticator type. Before
 * delegating a login, the hook requires the Bamboo user named by the principal to exist and be
 * enabled. It then calls the protected authoriseUserAndEstablishSession reflectively and, on
 * success, clears the failed-login count and writes a "lastAuthenticated" attribute, with each
 * outcome recorded on the tracker. Logged-in state comes from Bamboo's authentication context, and
 * logout clears the Acegi security context after the inherited logout.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Objects;
import java.util.Optional;

import org.acegisecurity.context.SecurityContextHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticator hook for Bamboo, delegating session creation to the Seraph DefaultAuthenticator
 */
@BambooComponent("AuthenticatorHook")
public class BambooAuthenticatorHook extends AbstractAuthenticatorHook {
    private final Logger logger = LoggerFactory.getLogger(BambooAuthenticatorHook.class);

    /**
     * Captured once at construction from the Seraph configuration; every class-name check and the
     * reflective session call use this instance, so a later change to the configured authenticator
     * is not seen.
     */
    private final DefaultAuthenticator authenticator;
    private final BambooAuthenticationContext bambooAuthenticationContext;
    private final BambooUserManager bambooUserManager;
    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public BambooAuthenticatorHook(@Nonnull @BambooImport BambooAuthenticationContext bambooAuthenticationContext,
                                   @Nonnull @BambooImport BambooUserManager bambooUserManager,
                                   @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull AuditLogService auditLogService) {
        super(auditLogService);
        this.bambooAuthenticationContext = bambooAuthenticationContext;
        this.bambooUserManager = bambooUserManager;
        this.atlasUserAdapter = atlasUserAdapter;
        // Checking here makes a non-DefaultAuthenticator setup fail when the component is created
        // rather than at the first login; the tracker labelled "INITIAL" is built because no
        // request tracker exists yet.
        final Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        if (originalAuthenticator instanceof DefaultAuthenticator) {
            this.authenticator = (DefaultAuthenticator) originalAuthenticator;
        } else {
            throw new AuthenticatorHookException("This authenticator of type "
                    + originalAuthenticator.getClass().getCanonicalName() + " is not a DefaultAuthenticator.",
                                                 new AuthenticationTrackerImpl("INITIAL"));
        }
    }

    @Override
    public boolean isLoggedInUser(@Nonnull HttpServletRequest httpServletRequest) {
        // The request argument is not consulted; the answer depends only on whether Bamboo's
        // authentication context holds a user for the current thread.
        return this.bambooAuthenticationContext.getUser() != null;
    }

    @Override
    public String getAuthenticatorClass() {
        // This is the runtime class, so a subclass of DefaultAuthenticator reports its own name,
        // which is what the name checks below rely on.
        return this.authenticator.getClass().getCanonicalName();
    }

    @Override
    public boolean isCrowdAuthenticator() {
        // An exact string match on the canonical name, so a subclass of the named authenticator
        // would not count as one.
        return Objects.equals(this.getAuthenticatorClass(), "com.atlassian.crowd.integration.seraph.v25.BambooAuthenticator");
    }

    /**
     * Like the Crowd check, this and the next method compare the runtime class's canonical name
     * exactly and never look at superclasses.
     */
    @Override
    public boolean isDenyPasswordAuthenticator() {
        return Objects.equals(this.authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.BambooDenyPasswordAuthenticator");
    }

    @Override
    public boolean isNoSysadminDenyPasswordAuthenticator() {
        return Objects.equals(this.authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.BambooDenyPasswordForSysadminsAuthenticator");
    }

    /**
     * Returns false only for a null principal; a missing or disabled user, a reflection failure, a
     * non-Boolean result or an exception thrown inside the authenticator all surface as
     * AuthenticatorHookException carrying the tracker. sdCustomerLogin is not used here.
     */
    @Override
    public boolean doAuthoriseUserAndEstablishSession(@Nonnull HttpServletRequest httpServletRequest,
                                                      @Nonnull HttpServletResponse httpServletResponse,
                                                      @Nullable Principal principal,
                                                      boolean sdCustomerLogin,
                                                      @Nonnull AuthenticationTracker tracker) {
        // The lookup uses DefaultAuthenticator itself because getDeclaredMethod only finds methods
        // declared on that exact class; invoke still dispatches to an override in a subclass of
        // the captured instance.
        final Class defaultAuthenticatorClass = DefaultAuthenticator.class;
        if (principal == null) {
            logger.error("Principal must not be null!");
            return false;
        } else {
            // These checks run before delegation, so a disabled account is rejected here
            // regardless of what the authenticator would decide.
            final BambooUser bambooUser = this.bambooUserManager.getBambooUser(principal.getName());
            if (bambooUser == null) {
                throw new AuthenticatorHookException("BambooUser is null", tracker);
            }
            if (!bambooUser.isEnabled()) {
                throw new AuthenticatorHookException("BambooUser is not enabled", tracker);
            }
            logger.debug("Principal name is: {}, class is: {}", principal.getName(),
                         principal.getClass().getCanonicalName());
            try {
                // The method is protected in DefaultAuthenticator, so it is invoked via reflection
                final String methodName = "authoriseUserAndEstablishSession";
                final Class[] parameterTypes = {HttpServletRequest.class, HttpServletResponse.class, Principal.class};
                final Object[] parameters = {httpServletRequest, httpServletResponse, principal};

                final Method m = defaultAuthenticatorClass.getDeclaredMethod(methodName, parameterTypes);
                // Without this the cross-package call to a protected method fails with
                // IllegalAccessException, which the catch below turns into a hook exception.
                m.setAccessible(true);
                final Object returnValue = m.invoke(this.authenticator, parameters);
                // Reflection returns the boolean boxed; any other result type is treated as a
                // failure instead of being guessed at.
                if (!(returnValue instanceof Boolean)) {
                    throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a "
                            + returnValue.getClass().getCanonicalName(), tracker);
                }
                final boolean authenticated = (Boolean) returnValue;
                logger.debug("authoriseUserAndEstablishSession returned {}", authenticated);

                // The bookkeeping below runs only after a successful login, and none of its
                // outcomes changes the returned value.
                if (authenticated) {
                    // Fetched by bean name from the container on each successful login instead of
                    // being injected.
                    final LoginInformationManager loginInformationManager
                            = (LoginInformationManager) ContainerManager.getComponent("loginInformationManager");
                    // Clears any failed attempts recorded under this user name once the SSO login
                    // has succeeded.
                    loginInformationManager.resetFailedLoginAttemptsCount(principal.getName());

                    // The lookup passes -1L as its directory id, while the update below is scoped
                    // to the directory id taken from the user that was actually found.
                    final AtlasUserResult readResult = this.atlasUserAdapter.readFirstUniqueUser(
                            AtlasUserReference.create("ATTR_NAME", principal.getName(), -1L));
                    if (readResult.getOperation() != AtlasUserResult.Operation.FAILED) {
                        final Optional<AtlasUser> readUserOpt = readResult.getResultingUser();
                        // The attribute value is a one-element array holding the current epoch
                        // milliseconds as a decimal string.
                        final AtlasUser toUpdate = AtlasUser.builder()
                                                            .findBy("ATTR_NAME", principal.getName())
                                                            .in(readUserOpt.get().getReference().getDirectoryId())
                                                            .with("lastAuthenticated", new Object[]{String.valueOf(System.currentTimeMillis())})
                                                            .build();
                        final AtlasUserResult updateResult = this.atlasUserAdapter.update(toUpdate);
                        // A failed update only adds a warning to the tracker; the user stays
                        // logged in.
                        if (updateResult.getOperation() == AtlasUserResult.Operation.FAILED) {
                            tracker.add(logger,
                                        SAMLAuthenticationTracker.Level.WARNING,
                                        "Updating {} at {} failed: {}",
                                        "lastAuthenticated",
                                        principal.getName(),
                                        JSONUtil.asJson(updateResult));
                        } else {
                            tracker.add(logger,
                                        SAMLAuthenticationTracker.Level.DEBUG,
                                        "Updated {}: {}",
                                        "lastAuthenticated",
                                        JSONUtil.asJson(readResult));
                        }
                    } else {
                        // If reading the user fails, no update is attempted and only a warning is
                        // recorded.
                        tracker.add(logger,
                                    SAMLAuthenticationTracker.Level.WARNING,
                                    "Reading AtlasUser for updating {} failed: {}",
                                    "lastAuthenticated",
                                    JSONUtil.asJson(readResult));
                    }
                }
                return authenticated;
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | SecurityException ex) {
                throw new AuthenticatorHookException(ex, tracker);
            } catch (InvocationTargetException ex) {
                // Unwrapping the cause makes the hook exception carry the authenticator's own
                // error instead of the reflection wrapper.
                throw new AuthenticatorHookException(ex.getCause(), tracker);
            }
        }
    }

    @Override
    protected DefaultAuthenticator getAuthenticator() {
        return this.authenticator;
    }

    @Override
    public boolean logout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                          @Nonnull AuthenticationTracker tracker) {
        // The inherited logout runs first; its result is returned unchanged, and the Acegi context
        // is cleared whatever that result was, though not if the inherited logout throws.
        final boolean logoutSuccessful = super.logout(req, resp, tracker);
        SecurityContextHolder.clearContext();
        return logoutSuccessful;
    }
}
