/*
 * Hands a SAML-authenticated user id to Jira's Seraph login handling by reusing the
 * DefaultAuthenticator that is already installed. The constructor captures that authenticator and
 * rejects any other kind. It also notes whether the version string starts with "6". On login,
 * getUser finds the user directory by directory inside a transaction and tops up their configured
 * group memberships. authoriseUserAndEstablishSession then calls the authenticator's
 * authoriseUserAndEstablishSession through reflection, optionally retrying after a temporary
 * enablement-group membership. On success it publishes a login event, and in every case that gets
 * that far it records the attempt in the login store.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.security.login.LoginStoreImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.jira.compatibility.JIRA6LoginNotificator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRAAuthenticatorHook extends AbstractAuthenticatorHook {

	private final Logger logger = LoggerFactory.getLogger(JIRAAuthenticatorHook.class);

	private final TransactionTemplate transactionTemplate;

	private final DefaultAuthenticator authenticator;
	
	private final EventPublisher eventPublisher;

	private final CrowdService crowdService;

	private final CrowdDirectoryService crowdDirectoryService;

	private final LoginStore loginStore;

	private final PluginConfiguration pluginConfiguration;
	
	private final UserManager userManager;

	/**
	 * Selects between the JIRA6LoginNotificator helpers, which take the crowd User, and the
	 * ApplicationUser-based LoginEvent and LoginStore calls.
	 */
	private final boolean isJIRA6;

	public JIRAAuthenticatorHook(PluginConfiguration pluginConfiguration,
			TransactionTemplate transactionTemplate, EventPublisher eventPublisher, CrowdService crowdService,
			CrowdDirectoryService crowdDirectoryService, UserManager userManager, ApplicationProperties applicationProperties) {
		this.pluginConfiguration = pluginConfiguration;
		this.transactionTemplate = transactionTemplate;
		this.eventPublisher = eventPublisher;
		this.crowdService = crowdService;
		this.crowdDirectoryService = crowdDirectoryService;
		this.userManager = userManager;
		// The Seraph authenticator is read once here, and every later session call goes to this
		// same instance.
		Authenticator originalAuthenticator = SecurityConfigFactory
				.getInstance().getAuthenticator();

		String jiraVersion = applicationProperties.getVersion();
		// Only the leading character is tested, so "6.4.1" gives true and "7.0.2" gives false.
		this.isJIRA6 = jiraVersion.startsWith("6");
		logger.debug("JIRA Version is {}, so isJIRA6 is {}", applicationProperties.getVersion(),  isJIRA6);

		if (originalAuthenticator instanceof DefaultAuthenticator) {
			this.authenticator = (DefaultAuthenticator) originalAuthenticator;
			// A failed lookup is only logged, so construction still succeeds.
			loginStore = (LoginStore) ComponentAccessor
					.getComponent(LoginStoreImpl.class);
			if (loginStore == null) {
				logger.error("Retrieving the LoginStore failed!");
			}
		} else {
			// Construction aborts for any authenticator that is not a DefaultAuthenticator, and
			// the message names its class or "null".
			authenticator = null;
			throw new AuthenticatorHookException("This authenticator of type "
					+ (originalAuthenticator == null ? "null" : originalAuthenticator.getClass().getCanonicalName())
					+ "is not a DefaultAuthenticator.");
		}
	}

	@Override
	public boolean isLoggedInUser() {
		return ComponentAccessor.getJiraAuthenticationContext().isLoggedInUser();
	}
	
	/**
	 * Returns false without touching the authenticator when getUser yields no active user.
	 * Otherwise returns the authenticator's answer, possibly from the enablement retry. Reflection
	 * failures are wrapped in AuthenticatorHookException, and an InvocationTargetException is
	 * unwrapped to its cause first.
	 */
	@Override
	public boolean authoriseUserAndEstablishSession(
			final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse, final String userid)
			throws AuthenticatorHookException {
		Class<?> authenticatorClass = DefaultAuthenticator.class;

		// getUser may already have added the user to the configured groups before any session is
		// attempted.
		final User principal = getUser(userid);
		// applicationUser is only used on the non-6 paths for the LoginEvent and the login store.
		ApplicationUser applicationUser = userManager.getUserByName(userid);
		if (principal == null) {
			logger.debug("User " + userid + " was not found.");
			return false;
		} else {
			logger.debug("Principal name is: " + principal.getName()
					+ ", class is: "
					+ principal.getClass().getCanonicalName());
		}
		try {
			String methodName = "authoriseUserAndEstablishSession";
			Class<?>[] parameterTypes = { HttpServletRequest.class,
					HttpServletResponse.class, Principal.class };
			Object[] parameters = { httpServletRequest, httpServletResponse,
					principal };

			// The lookup is against DefaultAuthenticator.class with the exact (request, response,
			// Principal) signature, because getDeclaredMethod does not search superclasses.
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(
					methodName, parameterTypes);
			// Forcing accessibility lets the call go through even when the method is not public.
			methodToInvoke.setAccessible(true);
			Object returnValue = methodToInvoke.invoke(authenticator,
					parameters);
			if (!(returnValue instanceof Boolean)) {
				throw new AuthenticatorHookException(
						"Authenticator method did not return a boolean, but a "
								+ returnValue.getClass().getCanonicalName());
			}
			boolean authenticated = (Boolean) returnValue;
			logger.debug("authoriseUserAndEstablishSession returned "
					+ authenticated);
			// workaround to circumvent
			// "User XY is currently disabled, therefore will not authenticate."
			// by adding the user to the configured enablement group, then logging in and
			// then removing the user from the group again.
			if (authenticated) {
				LoginEvent loginEvent;
				if (isJIRA6) {
					loginEvent = JIRA6LoginNotificator.createLoginEvent(principal);
				} else {
					loginEvent = new LoginEvent(applicationUser);
				}
				eventPublisher.publish(loginEvent);
			} else if (pluginConfiguration.isEnableUserForLogin()) {
				String group = pluginConfiguration.getUserGroupForEnablement();
				// If adding fails, addUserGroup returns false, which includes the case where it
				// swallowed an exception. The retry is then skipped and authenticated stays false.
				if (addUserGroup(principal, group)) {
					Object newReturnValue;
					try {
						newReturnValue = methodToInvoke.invoke(
								authenticator, parameters);
					} finally {
						removeUserFromGroup(principal, group);
					}
					boolean nowAuthenticated = (Boolean) newReturnValue;
					if (nowAuthenticated) {
						LoginEvent loginEvent;
						if (isJIRA6) {
							loginEvent = JIRA6LoginNotificator.createLoginEvent(principal);
						} else {
							loginEvent = new LoginEvent(applicationUser);
						}
						eventPublisher.publish(loginEvent);
					}
					authenticated = nowAuthenticated;
				}
			}
			// This is for JIRA 6.0 compatibility.
			if (isJIRA6) {
				JIRA6LoginNotificator.recordLoginEvent(principal, loginStore, authenticated);
			} else { 
				loginStore.recordLoginAttempt(applicationUser, authenticated);
			}
			return authenticated;
		} catch (SecurityException e) {
			throw new AuthenticatorHookException(e);
		} catch (NoSuchMethodException e) {
			throw new AuthenticatorHookException(e);
		} catch (IllegalArgumentException e) {
			throw new AuthenticatorHookException(e);
		} catch (IllegalAccessException e) {
			throw new AuthenticatorHookException(e);
		} catch (InvocationTargetException e) {
			// The exception thrown inside the authenticator is passed on as the cause, rather than
			// the reflection wrapper.
			throw new AuthenticatorHookException(e.getCause());
		}
	}

	/**
	 * Returns whatever crowdService reports for the add. Any exception, such as a missing group,
	 * is logged as a warning and turned into false.
	 */
	protected boolean addUserGroup(User user, String groupName) {
		try {
			logger.debug("Adding {} to {}", user.getName(), groupName);
			Group group = crowdService.getGroup(groupName);
			return crowdService.addUserToGroup(user, group);
		} catch (Exception e) {
			logger.warn("Could not add {} to {}", user.getName(), groupName, e);
			return false;
		}
	}

	/**
	 * Mirror of addUserGroup: the result comes from crowdService, and any exception becomes a
	 * logged false.
	 */
	protected boolean removeUserFromGroup(User user, String groupName) {
		try {
			logger.debug("Removing {} from {}", user.getName(), groupName);
			Group group = crowdService.getGroup(groupName);
			return crowdService.removeUserFromGroup(user, group);
		} catch (Exception e) {
			logger.warn("Could not remove {} from {}", user.getName(),
					groupName, e);
			return false;
		}
	}

	/**
	 * Searches directories in the order findAllDirectories returns them, and the first directory
	 * that yields the user wins. Returns null when no directory has the user or the found user is
	 * inactive. Otherwise it ensures membership in each non-blank configured group that exists,
	 * and an add that throws escapes from execute as an AuthenticatorHookException.
	 */
	protected User getUser(final String userid) throws AuthenticatorHookException {
		return (User) transactionTemplate.execute(new TransactionCallback<User>() {
			@Override
			public User doInTransaction() {
				DirectoryManager directoryManager = (DirectoryManager) ComponentAccessor.getComponent(DirectoryManager.class);
				
				List<Directory> directories = crowdDirectoryService
						.findAllDirectories();
				
				User foundUser = null;				
				for (Directory dir : directories) {
					// Once a user is found, later directories are only logged and never queried.
					if (foundUser == null) {
						long id = dir.getId();
						try {
						    foundUser = directoryManager.findUserByName(id, userid);
							logger.debug("Found user {} in directory {}", foundUser.getName(), dir.getName());
						} catch (UserNotFoundException e) {
							logger.debug("User was not found in {}.", dir.getName());
							
						} catch (Exception e) {
							// Errors other than UserNotFoundException are logged, and the search
							// moves on to the next directory.
							logger.error("Finding the user in directory {} failed", dir.getName(), e);
							e.printStackTrace();
						}
					} else {
						logger.debug("Already found user {}, skipping directory {}", userid, dir.getName());
					}
				}
				final User user = foundUser;
				// An inactive user is treated exactly like a missing one, so no groups are touched
				// for them.
				if (user == null || !user.isActive()) {
					logger.warn("User {} was not found in any configured user directory", userid);
					return null;
				}
				for (String groupName : pluginConfiguration.getGroupsToAddUserToList()) {
					logger.trace("Checking whether user ins member of {}", groupName);
					// Names that are empty or whitespace only are skipped before any crowd lookup.
					if (groupName.trim().isEmpty()) {
						logger.warn("groupName is empty, skipping");
						continue;
					}
					Group group = crowdService.getGroup(groupName);
					// A configured group that crowdService cannot find is silently ignored.
					if (group != null) {
						if (!crowdService.isUserMemberOfGroup(user, group)) {
							try {
							    if (crowdService.addUserToGroup(user, group)) {
							        logger.debug("added {} to group {}", user.getName(), group.getName());
							    }
							} catch (Exception e) {
								// Unlike addUserGroup, a failure here is not swallowed, so the
								// whole lookup fails.
								throw new AuthenticatorHookException("Adding " + user.getName() + " to group " + group.getName() + " failed", e);
							}
						}
					}
				}
				return user;
			}
		});
	}

	/**
	 * Always the instance captured by the constructor, because construction throws when none could
	 * be captured.
	 */
	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

}
