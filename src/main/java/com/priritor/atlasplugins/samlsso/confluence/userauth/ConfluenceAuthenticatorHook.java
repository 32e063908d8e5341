/*
 * Lets the SAML SSO flow log users into Confluence by driving the Seraph DefaultAuthenticator that
 * Confluence has configured. The constructor captures that authenticator once and fails if it is
 * of any other type. doAuthoriseUserAndEstablishSession first rejects a null principal, an unknown
 * user or a deactivated user. It then marks the request as a direct login and reflectively calls
 * the authenticator's authoriseUserAndEstablishSession. On success it records the login with
 * LoginManager and stores a lastAuthenticated timestamp through DirectoryManager. The
 * authenticator-type checks compare the captured instance's canonical class name against fixed
 * names.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent("authenticatorHook")
public class ConfluenceAuthenticatorHook extends AbstractAuthenticatorHook {

	private static final Logger logger = LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);
	/**
	 * Seraph authenticator captured in the constructor; the type checks, getAuthenticator and
	 * session establishment all use this one instance.
	 */
	private final DefaultAuthenticator authenticator;
	private final LoginManager loginManager;
	private final UserAccessor userAccessor;
	private final CrowdService crowdService;
	private final DirectoryManager directoryManager;
	
	@Inject
	public ConfluenceAuthenticatorHook(@Nonnull @ConfluenceImport LoginManager loginManager, @Nonnull @ConfluenceImport UserAccessor userAccessor, @Nonnull @ConfluenceImport CrowdService crowdService, @Nonnull @ConfluenceImport DirectoryManager directoryManager, AuditLogService auditLogService) {
		super(auditLogService);
		logger.debug("Creating ConfluenceAuthenticatorHook...");
		this.loginManager = loginManager;
		this.userAccessor = userAccessor;
		this.crowdService = crowdService;
		this.directoryManager = directoryManager;
		// Read from Seraph's security config when the component is built, so the authenticator
		// must already be configured at that point; any subclass of DefaultAuthenticator passes
		// the instanceof test below.
		Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		if (originalAuthenticator instanceof DefaultAuthenticator) {
			this.authenticator = (DefaultAuthenticator) originalAuthenticator;
		} else {
			// No request exists during construction, so a fresh tracker labelled INITIAL is
			// attached to the failure instead of a per-login tracker.
			throw new AuthenticatorHookException("This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.", new AuthenticationTrackerImpl("INITIAL"));
		}
	}
	
	@Override
	public boolean isCrowdAuthenticator() {
		// Goes through getAuthenticatorClass, so only an exact canonical-name match counts; a
		// subclass of the named class returns false.
		return Objects.equals(this.getAuthenticatorClass(), "com.atlassian.confluence.user.ConfluenceCrowdSSOAuthenticator");
	}
	
	@Override
	public boolean isDenyPasswordAuthenticator() {
		// Exact name equality, so subclasses of this authenticator are not recognised.
		return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.ConfluenceDenyPasswordAuthenticator");
	}
	
	@Override
	public boolean isNoSysadminDenyPasswordAuthenticator() {
		return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.ConfluenceDenyPasswordForSysadminsAuthenticator");
	}
	
	@Override
	public String getAuthenticatorClass() {
		return authenticator.getClass().getCanonicalName();
	}

	@Override
	public boolean isLoggedInUser(@Nonnull HttpServletRequest request) {
		// Depends only on the user Confluence has bound to the current thread; the request
		// argument is not consulted.
		return AuthenticatedUserThreadLocal.get() != null;
	}

	@Override
	public boolean doAuthoriseUserAndEstablishSession(@Nonnull HttpServletRequest httpServletRequest, 
	  @Nonnull HttpServletResponse httpServletResponse, @Nullable Principal principal, boolean sdCustomerLogin, @Nonnull AuthenticationTracker tracker) {
		// The lookup uses DefaultAuthenticator.class because getDeclaredMethod finds only methods
		// declared by that exact class. Method.invoke still dispatches to an override if the
		// runtime authenticator subclass has one.
		Class<?> authenticatorClass = DefaultAuthenticator.class;
		// A null principal yields false without an exception, while a missing or deactivated user
		// below throws.
		if (principal == null) {
			logger.error("Principal must not be null!");
			return false;
		}
		ConfluenceUser confluenceUser = userAccessor.getUserByName(principal.getName());
		if (confluenceUser == null) {
			throw new AuthenticatorHookException("ConfluenceUser is null", tracker);
		}
		if (userAccessor.isDeactivated(confluenceUser)) {
			throw new AuthenticatorHookException("User is not enabled", tracker);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Principal name is: %s, class is: %s", principal.getName(), principal.getClass().getCanonicalName()));
		}
		try {
			// The flag is placed on the request before the authenticator runs, so anything reading
			// this attribute while the session is established sees it.
			String DIRECT_LOGIN = "com.atlassian.confluence.login.direct";
			httpServletRequest.setAttribute(DIRECT_LOGIN, true);
			String methodName = "authoriseUserAndEstablishSession";
			Class<?>[] parameterTypes = { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
			Object[] parameters = { httpServletRequest, httpServletResponse, principal };
			// Throws NoSuchMethodException if the signature is absent; setAccessible lets the call
			// go ahead whatever the method's access level.
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			methodToInvoke.setAccessible(true);
			Object returnValue = methodToInvoke.invoke(authenticator, parameters);
			// Any non-Boolean result is treated as an error rather than as a failed login.
			if (!(returnValue instanceof Boolean)) {
				throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName(), tracker);
			}
			boolean authenticated = (boolean) returnValue;
			if (logger.isDebugEnabled()) {
				logger.debug("authoriseUserAndEstablishSession returned {}", authenticated);
			}
			if (authenticated) {
				// Runs only after a successful login, so a rejected login records nothing and
				// stores no timestamp.
				loginManager.onSuccessfulLoginAttempt(principal.getName(), httpServletRequest);
				User user = crowdService.getUser(principal.getName());
				// The value is the current time in milliseconds since the epoch, stored as a
				// decimal string in a single-element set.
				Map<String, Set<String>> attrMap = Collections.singletonMap(
				  "lastAuthenticated",
				  Collections.singleton(String.valueOf(new Date().getTime())));
				storeUserAttributes(user, attrMap, tracker);
			}
			return authenticated;
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException e) {
			throw new AuthenticatorHookException(e, tracker);
		} catch (InvocationTargetException e) {
			throw new AuthenticatorHookException(e.getCause(), tracker);
		}
	}
	
    /**
     * Any exception while writing the attributes is only recorded on the tracker as a warning, so
     * a failed timestamp write never undoes a login that already succeeded.
     */
    private void storeUserAttributes(@Nonnull final User user, @Nonnull final Map<String, Set<String>> attrMap, @Nonnull final AuthenticationTracker tracker) {
        try {
            directoryManager.storeUserAttributes(user.getDirectoryId(), user.getName(), attrMap);
        } catch (final Exception e) {
        	tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Setting lastAuthenticatedAttribute failed");
        	tracker.add(e);
        }
    }

	/**
	 * Gives the base class the same captured instance used throughout this hook.
	 */
	@Override
	@Nonnull
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

}
