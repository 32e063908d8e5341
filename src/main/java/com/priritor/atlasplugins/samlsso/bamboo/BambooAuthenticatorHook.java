/*
 * Links the login flow to Bamboo's Seraph authenticator. The constructor captures the configured
 * authenticator and refuses to start unless it is a DefaultAuthenticator, and that captured
 * instance then serves every later call. After a principal is accepted,
 * doAuthoriseUserAndEstablishSession checks the matching Bamboo user and reflectively calls the
 * authenticator's own session method, so Bamboo establishes the session itself. Logout defers to
 * the base class and then clears the Acegi security context.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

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
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.context.SecurityContextHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("AuthenticatorHook")
public class BambooAuthenticatorHook extends AbstractAuthenticatorHook {

    private final Logger logger = LoggerFactory.getLogger(BambooAuthenticatorHook.class);

    // Avoiding access to original authenticator by overriding getAuthenticator.
    private final DefaultAuthenticator authenticator;

    private final BambooAuthenticationContext bambooAuthenticationContext;
    private final BambooUserManager bambooUserManager;

    /**
     * Reads the authenticator from Seraph's security config once, at construction. Any other
     * authenticator type aborts component creation with an exception that carries a new tracker
     * labelled INITIAL, since no request tracker exists at this point.
     */
    @Autowired
    public BambooAuthenticatorHook(@BambooImport BambooAuthenticationContext bambooAuthenticationContext, @BambooImport BambooUserManager bambooUserManager) {
        this.bambooAuthenticationContext = bambooAuthenticationContext;
        this.bambooUserManager = bambooUserManager;

        // Avoiding access to original authenticator by overriding getAuthenticator.
        Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        if (originalAuthenticator instanceof DefaultAuthenticator) {
            authenticator = (DefaultAuthenticator) originalAuthenticator;
        } else {
           throw new AuthenticatorHookException("This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + " is not a DefaultAuthenticator.", new AuthenticationTrackerImpl("INITIAL"));
        }
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        // Decides login state from Bamboo's authentication context alone; the request argument is
        // not consulted.
        return bambooAuthenticationContext.getUser() != null;
    }

    @Override
    public String getAuthenticatorClass() {
        return authenticator.getClass().getCanonicalName();
    }

    /**
     * Matching on the canonical class name string needs no reference to the Crowd class, so that
     * class need not be loadable here.
     */
    @Override
    public boolean isCrowdAuthenticator() {
        return Objects.equals(getAuthenticatorClass(), "com.atlassian.crowd.integration.seraph.v25.BambooAuthenticator");
    }

    @Override
    public boolean isDenyPasswordAuthenticator() {
        return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.BambooDenyPasswordAuthenticator");
    }

    @Override
    public boolean doAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal, boolean sdCustomerLogin, final AuthenticationTracker tracker) {

        // The lookup uses DefaultAuthenticator itself because getDeclaredMethod finds only methods
        // declared by that exact class. Invoking the found method on the captured instance still
        // dispatches to any override in its subclass.
        Class<?> authenticatorClass = DefaultAuthenticator.class;
        if (principal == null) {
            logger.error("Principal must not be null!");
            return false;
        }
        // A missing or disabled Bamboo user ends the login with an exception, unlike a null
        // principal, which only logs an error and returns false.
        BambooUser bambooUser = bambooUserManager.getBambooUser(principal.getName());
        if (bambooUser == null) {
            throw new AuthenticatorHookException("BambooUser is null", tracker);
        }
        if (!bambooUser.isEnabled()) {
            throw new AuthenticatorHookException("BambooUser is not enabled", tracker);
        }
        logger.debug("Principal name is: {}, class is: {}", principal.getName(), principal.getClass().getCanonicalName());

        try {
            String methodName = "authoriseUserAndEstablishSession";
            Class[] parameterTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class, Principal.class};
            Object[] parameters = new Object[]{httpServletRequest, httpServletResponse, principal};

            Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
            // Lifts Java access checks so the call succeeds even when the method is not public.
            methodToInvoke.setAccessible(true);
            Object returnValue = methodToInvoke.invoke(authenticator, parameters);

            if (!(returnValue instanceof Boolean)) {
                throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName(), tracker);
            }

            boolean authenticated = (Boolean) returnValue;
            logger.debug("authoriseUserAndEstablishSession returned {}", authenticated);

            // Clears the failed login counter for this user name whenever the reflective call
            // returns, whether it reported true or false.
            LoginInformationManager loginInformationManager =
            (LoginInformationManager) ContainerManager.getComponent("loginInformationManager");
            loginInformationManager.resetFailedLoginAttemptsCount(principal.getName());

            return authenticated;

        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | SecurityException e) {
            throw new AuthenticatorHookException(e, tracker);

        } catch (InvocationTargetException e) {
            throw new AuthenticatorHookException(e.getCause(), tracker);

        }
    }

    @Override
    protected DefaultAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public boolean logout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
        // Runs the base logout first, then empties the Acegi security context so no authenticated
        // principal remains there; the base result is returned unchanged.
        boolean logoutSuccessful = super.logout(req, resp, tracker);
        SecurityContextHolder.clearContext();
        return logoutSuccessful;
    }
}
