/*
 * Logs a user into Confluence without a password by calling non-public methods of Seraph's
 * DefaultAuthenticator through reflection. The constructor captures the authenticator configured
 * in Seraph and rejects any other type. authoriseUserAndEstablishSession first resolves the user
 * id to a Principal through getUser. getUser searches the active delegating and connector Crowd
 * directories inside a transaction, then falls back to the authenticator's own getUser. The
 * Principal is passed to the authenticator's session method, and a successful result is reported
 * to the LoginManager. Crowd services are fetched lazily from the Spring container and cached in
 * fields on first use.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.crowd.dao.application.ApplicationDAO;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.atlassianuser.EmbeddedCrowdUser;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.DirectoryMapping;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.priritor.atlasplugins.samlsso.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of the {@link AuthenticatorHook} interface to enable Confluence access
 * in the Confluence application. We use Java Reflection heavily, because the Authenticator methods
 * used here are not accessible from here in any other way.
 *
 */
public class ConfluenceAuthenticatorHook extends AbstractAuthenticatorHook {
	private final Logger logger = LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);
	/**
	 * Target of every reflective call; set once in the constructor, which throws instead of
	 * leaving it unset, so it is never null on a constructed hook.
	 */
	private DefaultAuthenticator authenticator;
	private TransactionTemplate transactionTemplate;
    private LoginManager loginManager;
	private ApplicationService applicationService;
	/**
	 * These three collaborators stay null until their getter first runs, then hold the container
	 * component for all later calls.
	 */
	private ApplicationDAO applicationDao;
	private DirectoryInstanceLoader directoryLoader;
	private EventPublisher eventPublisher;

	/**
	 * Fails fast when Seraph's authenticator is not a DefaultAuthenticator, because every later
	 * reflective lookup uses methods declared on that class and would have no valid target
	 * otherwise.
	 */
	public ConfluenceAuthenticatorHook(TransactionTemplate transactionTemplate,
									   LoginManager loginManager) throws AuthenticatorHookException {
		logger.debug("Creating ConfluenceAuthenticatorHook...");
		this.transactionTemplate = transactionTemplate;
        this.loginManager = loginManager;
		final Authenticator originalAuthenticator = SecurityConfigFactory.getInstance()
			.getAuthenticator();
		if (originalAuthenticator instanceof DefaultAuthenticator) {
			this.authenticator = (DefaultAuthenticator) originalAuthenticator;
		} else {
			throw new AuthenticatorHookException("This authenticator of type " +
				originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.");
		}
	}

	@Override
	public boolean isLoggedInUser() {
		// A user counts as logged in only when Confluence has bound an authenticated user to the
		// current thread.
		return AuthenticatedUserThreadLocal.get() != null;
	}

	/**
	 * Returns false without touching the session when the id resolves to no Principal; otherwise
	 * returns exactly what the authenticator's session method returns.
	 */
	@Override
	public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, String userid)
			throws AuthenticatorHookException {
		// Confluence is easy. We can call the authenticator's method to authorise
		// and establish session after having looked up the user

        Class<?> authenticatorClass = DefaultAuthenticator.class;
		Principal principal = getUser(userid);
		if (principal == null) {
			logger.debug("User " + userid + " was not found.");
			return false;
		} else {
			logger.debug("Principal name is: " + principal.getName()
				+ ", class is: " + principal.getClass().getCanonicalName());
		}
		try {
			// mark this request as a direct login
			final String DIRECT_LOGIN = "com.atlassian.confluence.login.direct";
			// Set before the reflective call so that any code run while the session is established
			// sees the request flagged as a direct login.
			httpServletRequest.setAttribute(DIRECT_LOGIN, true);
			final String methodName = "authoriseUserAndEstablishSession";
			// The parameter types must match the declared signature exactly, because
			// getDeclaredMethod finds only methods declared on DefaultAuthenticator itself, not
			// inherited ones.
			final Class[] parameterTypes = new Class[3];
			parameterTypes[0] = HttpServletRequest.class;
			parameterTypes[1] = HttpServletResponse.class;
			parameterTypes[2] = Principal.class;
			final Object[] parameters = { httpServletRequest, httpServletResponse, principal };
			final Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName,
				parameterTypes);
			// Without this, invoke throws IllegalAccessException for a method this class cannot
			// normally reach.
			methodToInvoke.setAccessible(true);
			final Object returnValue = methodToInvoke.invoke(authenticator, parameters);
			if (returnValue instanceof Boolean) {
				final boolean authenticated = (Boolean) returnValue;
				logger.debug("authoriseUserAndEstablishSession returned " + authenticated);

				if (authenticated) {
                    // Only a successful login is reported to the LoginManager; a false result
                    // leaves its login records untouched.
                    loginManager.onSuccessfulLoginAttempt(userid, httpServletRequest);
                }
				return authenticated;
			} else {
				throw new AuthenticatorHookException(
					"Authenticator method did not return a boolean, but a "
						+ returnValue.getClass().getCanonicalName());
			}
		} catch (SecurityException e) {
			throw new AuthenticatorHookException(e);
		} catch (NoSuchMethodException e) {
			throw new AuthenticatorHookException(e);
		} catch (IllegalArgumentException e) {
			throw new AuthenticatorHookException(e);
		} catch (IllegalAccessException e) {
			throw new AuthenticatorHookException(e);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the caller sees the exception the authenticator
			// itself threw.
			throw new AuthenticatorHookException(e.getCause());
		}
	}

	/**
	 * Resolution order is directory search first, then the authenticator's own getUser; a
	 * directory hit is returned by casting it to Principal.
	 */
	protected Principal getUser(String userid) throws AuthenticatorHookException {
		// First try to get the user from LDAP
		final Object o = findLdapUser(userid);
		if (o == null) {
			// Try to load the user normally by reflection. We cannot simply call
			// authenticator.getUser(userid) because it's not accessible from here
			final Class<?> authenticatorClass = DefaultAuthenticator.class;
			final Class<?>[] paramTypes = { String.class };
			final Object[] params = { userid };
			try {
				final Method getUserMethod = authenticatorClass.getDeclaredMethod("getUser", paramTypes);
				getUserMethod.setAccessible(true);
				final Object userObject = getUserMethod.invoke(authenticator, params);
				if (userObject != null) {
					if (userObject instanceof Principal) {
						return (Principal) userObject;
					} else {
						throw new AuthenticatorHookException(
								"getUser method did not return a Principal but a "
										+ userObject.getClass().getCanonicalName());
					}
				} else {
					// Neither source knows the user, so the caller turns this null into a false
					// login result.
					return null;
				}
			} catch (SecurityException e) {
				throw new AuthenticatorHookException(e);
			} catch (NoSuchMethodException e) {
				throw new AuthenticatorHookException(e);
			} catch (IllegalArgumentException e) {
				throw new AuthenticatorHookException(e);
			} catch (IllegalAccessException e) {
				throw new AuthenticatorHookException(e);
			} catch (InvocationTargetException e) {
				throw new AuthenticatorHookException(e.getCause());
			}
		} else {
			return (Principal) o;
		}
	}

	/**
	 * Returns the first match in directory-mapping order, or null when the application cannot be
	 * loaded or no directory yields the user. A failing directory is logged and skipped, so one
	 * unreachable directory does not stop the search of the others.
	 */
	protected User findLdapUser(final String username) {
		// Replicate the logic of the LDAP authenticator: use the Crowd application layer
		// to enumerate the active delegating and connector directories and look the user up there.
		// Delegated authentication directories get the user copied/updated on the way.
		return (User)transactionTemplate.execute(new TransactionCallback<User>() {
			@Override
			public User doInTransaction() {
				Application application;
				try {
					// The embedded Crowd application is found by the fixed name crowd-embedded,
					// and its directory mappings decide which directories are searched.
					application = getApplicationDao().findByName("crowd-embedded");
				} catch (ApplicationNotFoundException e) {
					logger.error(String.format("Unable to load Application singleton %s: %s", e.getMessage(), e.toString()));
					return null;
				}
				for(Directory dir : getActiveLdapDirectories(application)) {
					try {
						logger.debug(String.format("Enumerating directory %s (%s): %s", dir.getId(), dir.getName(), dir.getDescription()));
						logger.debug(String.format("The directory is of type %s", dir.getType().toString()));
						RemoteDirectory remoteDir = getDirectoryLoader().getDirectory(dir);
						com.atlassian.crowd.model.user.User crowdUser;
						// Delegated directories go through addOrUpdateLdapUser, which adds or
						// updates the user while looking it up; other directories are only queried
						// by name.
						if(remoteDir instanceof DelegatedAuthenticationDirectory) {
							logger.debug("Forcing optional 'Copy User on Login' and 'Group Import' processing.");
							crowdUser = ((DelegatedAuthenticationDirectory)remoteDir).addOrUpdateLdapUser(username);
						} else {
							logger.debug("Locating user in directory");
							crowdUser = remoteDir.findUserByName(username);
						}
						// The event is fired only for the directory that produced the user, before
						// returning, so listeners run within the same transaction.
						triggerUserAuthenticatedEvent(application, dir, crowdUser);
						return new EmbeddedCrowdUser(crowdUser);
					} catch (DirectoryInstantiationException e) {
						logger.error(String.format("Unable to instantiate the desired RemoteDirectory; skipping (%s: %s)",
								e.getMessage(), e.toString()));
						continue;
					} catch (UserNotFoundException e) {
						// A user missing from one directory is logged at debug level only, and the
						// search moves on to the next directory.
						logger.debug("User not {} found in this directory; skipping.", username);
					} catch (OperationFailedException e) {
						logger.error(String.format("Failed to check directory for user; skipping (%s: %s)",
								e.getMessage(), e.toString()));
						continue;
					}
				}
				logger.info("The requested username does not appear to be a valid user in any configured LDAP directory.");
				return null;
			}
		});
	}
			
	// Publishes a UserAuthenticatedEvent for the user found in the given directory
	private void triggerUserAuthenticatedEvent(Application application, Directory directory,
			com.atlassian.crowd.model.user.User user) {
		logger.debug(String.format("Firing UserAuthenticatedEvent for User %s in Directory %s", user.getName(), directory.getName()));
		getEventPublisher().publish(
				new UserAuthenticatedEvent(getApplicationService(), directory, application, user));
	}
	
	/**
	 * Fetched from the container on the first call and cached, so later calls reuse the same
	 * component.
	 */
	private ApplicationService getApplicationService() {
		if(applicationService == null)
			applicationService = (ApplicationService)ContainerManager.getComponent("crowdApplicationService");
		return applicationService;
	}

	private ApplicationDAO getApplicationDao() {
		if(applicationDao == null)
			applicationDao = (ApplicationDAO)ContainerManager.getComponent("embeddedCrowdApplicationDao");
		return applicationDao;
	}

	/**
	 * Maps each directory mapping to its directory and keeps only active directories of type
	 * DELEGATING or CONNECTOR; for example, an inactive connector or an active internal directory
	 * is dropped. Guava's filter and transform are lazy, so the mappings are read only as the
	 * caller iterates.
	 */
	private Iterable<Directory> getActiveLdapDirectories(Application application) {
		return Iterables.filter(Iterables.transform(application.getDirectoryMappings(), new Function<DirectoryMapping,Directory>() {
				public Directory apply(DirectoryMapping from) {
					return from.getDirectory();
				}}),
				new Predicate<Directory>() {
					public boolean apply(Directory from) {
						return from.isActive() && (from.getType().equals(DirectoryType.DELEGATING) || from.getType().equals(DirectoryType.CONNECTOR));
					}
				});
	}

	private DirectoryInstanceLoader getDirectoryLoader() {
		if(this.directoryLoader == null)
			this.directoryLoader = (DirectoryInstanceLoader)ContainerManager.getComponent("directoryInstanceLoader");
		return this.directoryLoader;
	}
	
	/**
	 * Unlike the other getters this resolves through the container context; being protected, it
	 * can be overridden to supply another publisher.
	 */
	protected EventPublisher getEventPublisher() {
		if (eventPublisher == null) {
			eventPublisher = (EventPublisher) ContainerManager.getInstance().getContainerContext()
					.getComponent("eventPublisher");
		}
		return eventPublisher;
	}

	/**
	 * Hands the captured authenticator to the base class.
	 */
	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

}
