/*
 * Logs a user who has already been authenticated through SAML into Confluence by driving the
 * Seraph DefaultAuthenticator that Confluence is configured with. The constructor captures that
 * authenticator and fails unless it is a DefaultAuthenticator. doAuthoriseUserAndEstablishSession
 * resolves the user through getUser, which searches the directories of the "crowd-embedded"
 * application inside a transaction and falls back to the authenticator's own non-public getUser.
 * The resulting principal is then passed, through reflection, to the authenticator's non-public
 * authoriseUserAndEstablishSession. Crowd services are fetched from the Spring container on first
 * use and cached in fields, so they are not needed at construction time.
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
 * Hooks into the Seraph DefaultAuthenticator used by Confluence in order to
 * establish sessions for users authenticated through SAML. The non-public
 * authenticator methods are called through reflection.
 */
public class ConfluenceAuthenticatorHook
extends AbstractAuthenticatorHook {
  /**
   * Set once in the constructor, so unlike the other classes in this package the logger is per
   * instance.
   */
  private final Logger logger;
  /**
   * Assigned only in the constructor; every reflective call in this class is invoked on this
   * object.
   */
  private DefaultAuthenticator authenticator;
  private TransactionTemplate transactionTemplate;
  private LoginManager loginManager;
  /**
   * This field and the three below start null and are filled from the container by their getters
   * on first use, so read them only through those getters.
   */
  private ApplicationService applicationService;
  private ApplicationDAO applicationDao;
  private DirectoryInstanceLoader directoryLoader;
  private EventPublisher eventPublisher;

  /**
   * Gets the singleton DefaultAuthenticator object.
   */
  public ConfluenceAuthenticatorHook(TransactionTemplate transactionTemplate, LoginManager loginManager)
      throws AuthenticatorHookException {
    logger = LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);
    logger.debug("Creating ConfluenceAuthenticatorHook...");
    this.transactionTemplate = transactionTemplate;
    this.loginManager = loginManager;

    // The reflective lookups below use DefaultAuthenticator.class, so any other authenticator type
    // is rejected here rather than failing later at invoke time; a subclass instance still passes
    // the instanceof check.
    Authenticator originalAuthenticator = SecurityConfigFactory.getInstance()
        .getAuthenticator();
    if (originalAuthenticator instanceof DefaultAuthenticator) {
      authenticator = (DefaultAuthenticator) originalAuthenticator;
    } else {
      throw new AuthenticatorHookException("This authenticator of type "
          + (originalAuthenticator == null ? "null" : ((Object) originalAuthenticator).getClass()
              .getCanonicalName()) + "is not a DefaultAuthenticator.");
    }
  }

  /**
   * Return whether there is a user currently logged in.
   */
  @Override
  public boolean isLoggedInUser() {
    // Confluence sets this thread-local for the current request thread, so the answer applies only
    // to the thread calling it.
    return AuthenticatedUserThreadLocal.get() != null;
  }

  /**
   * Set the current user to the user with the given username, and establish a
   * new session for them.
   * 
   * @throws AuthenticatorHookException if we are unable to authorize the user
   *           for some reason.
   */
  @Override
  public boolean doAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String userid)
      throws AuthenticatorHookException {
    // Methods are looked up on DefaultAuthenticator itself rather than on the runtime class of the
    // authenticator, because getDeclaredMethod only finds methods declared by that exact class.
    Class<DefaultAuthenticator> authenticatorClass = DefaultAuthenticator.class;

    Principal principal = getUser(userid);

    // An unknown user ends the attempt with false, before any request attribute is set or any
    // session is touched.
    if (principal == null) {
      logger.debug("User " + userid + " was not found.");
      return false;
    } else {
      logger.debug("Principal name is: " + principal.getName() + ", class is: " + principal.getClass()
          .getCanonicalName());
    }

    try {
      // The attribute is placed on the request before the authenticator runs, so it is present
      // while the session is being established.
      String DIRECT_LOGIN = "com.atlassian.confluence.login.direct";
      httpServletRequest.setAttribute(DIRECT_LOGIN, true);
      String methodName = "authoriseUserAndEstablishSession";
      @SuppressWarnings("rawtypes")
      Class[] parameterTypes = {HttpServletRequest.class, HttpServletResponse.class, Principal.class};
      Object[] parameters = {httpServletRequest, httpServletResponse, principal};
      Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
      // authoriseUserAndEstablishSession is not public, so access checks must be turned off before
      // invoke.
      methodToInvoke.setAccessible(true);
      Object returnValue = methodToInvoke.invoke(authenticator, parameters);
      if (!(returnValue instanceof Boolean)) {
        throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a "
            + returnValue.getClass()
                .getCanonicalName());
      }
      boolean authenticated = ((Boolean) returnValue).booleanValue();
      logger.debug("authoriseUserAndEstablishSession returned " + authenticated);
      // Only a successful login is reported to the LoginManager; a false result returns without
      // recording anything.
      if (authenticated) {
        loginManager.onSuccessfulLoginAttempt(userid, httpServletRequest);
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
      // The wrapper is stripped so that the exception thrown inside the authenticator becomes the
      // cause, rather than the InvocationTargetException.
      throw new AuthenticatorHookException(e.getCause());
    }
  }

  /**
   * Gets the user with the given username, first from the LDAP directories and
   * otherwise from the authenticator.
   * 
   * @throws AuthenticatorHookException if we are unable to get the user for
   *           some reason.
   */
  protected Principal getUser(String userid)
      throws AuthenticatorHookException {
    Principal principal = null;

    // A user found in a directory is used directly as the principal, and the authenticator is
    // consulted only when no directory matched.
    Object ldapUser = findLdapUser(userid);
    if (ldapUser == null) {
      Class<DefaultAuthenticator> authenticatorClass = DefaultAuthenticator.class;

      Class<?>[] paramTypes = new Class[] {String.class};
      Object[] params = new Object[] {userid};
      try {
        Method getUserMethod = authenticatorClass.getDeclaredMethod("getUser", paramTypes);
        getUserMethod.setAccessible(true);
        Object userObject = getUserMethod.invoke(authenticator, params);
        // A null from the authenticator means the user is unknown, which makes
        // doAuthoriseUserAndEstablishSession return false.
        if (userObject == null) {
          return null;
        } else if (!(userObject instanceof Principal)) {
          throw new AuthenticatorHookException("getUser method did not return a Principal but a "
              + userObject.getClass()
              .getCanonicalName());
        }
        principal = (Principal) userObject;
      } catch (SecurityException e) {

        throw new AuthenticatorHookException(e);
      } catch (NoSuchMethodException e) {
        throw new AuthenticatorHookException(e);
      } catch (IllegalArgumentException e) {
        throw new AuthenticatorHookException(e);
      } catch (IllegalAccessException e) {
        throw new AuthenticatorHookException(e);
      } catch (InvocationTargetException e) {
        // The exception raised inside the authenticator's getUser becomes the cause.
        throw new AuthenticatorHookException(e.getCause());
      }

    } else {
      principal = (Principal) ldapUser;
    }
    return principal;
  }

  /**
   * Attempts to locate a user in any active delegating or connector
   * directories. For delegating directories the user is added or updated.
   * 
   * @return the User object or null if the user was not found or the
   *         application could not be loaded.
   */
  protected User findLdapUser(final String username) {
    // The whole search runs in one transaction, so the local user writes done by
    // addOrUpdateLdapUser share it with the lookup; the transaction's result becomes the method's
    // result.
    return (User) transactionTemplate.execute(new TransactionCallback<User>() {
      @Override
      public User doInTransaction() {
        final Application application;
        try {
          // Crowd Embedded only
          application = getApplicationDao().findByName("crowd-embedded");
        } catch (ApplicationNotFoundException e) {
          logger.error(String.format("Unable to load Application singleton %s: %s", e.getMessage(), e.toString()));
          return null;
        }

        // Directories are tried in the order of the application's directory mappings, and the
        // first one that yields the user wins, because the loop returns from inside.
        for (Directory dir : getActiveLdapDirectories(application)) {
          try {
            logger.debug(String.format("Enumerating directory %s (%s): %s", String.valueOf(dir.getId()), dir.getName(), dir
                .getDescription()));
            logger.debug(String.format("The directory is of type %s", dir.getType()
                .toString()));
            RemoteDirectory remoteDir = getDirectoryLoader().getDirectory(dir);

            com.atlassian.crowd.model.user.User crowdUser;
            // For delegating directories, the user is created or updated locally as part of the
            // lookup; other directories are only queried by name.
            if (remoteDir instanceof DelegatedAuthenticationDirectory) {
              // LDAP/Embedded only
              logger.debug("Forcing optional 'Copy User on Login' and 'Group Import' processing.");
              crowdUser = ((DelegatedAuthenticationDirectory) remoteDir).addOrUpdateLdapUser(username);
            } else {
              logger.debug("Locating user in directory");
              crowdUser = remoteDir.findUserByName(username);
            }

            // Fire the authenticated event for the user that was found
            triggerUserAuthenticatedEvent(application, dir, crowdUser);

            return new EmbeddedCrowdUser(crowdUser);
          } catch (DirectoryInstantiationException e) {
            logger.error(String
                .format("Unable to instantiate the desired RemoteDirectory; skipping (%s: %s)", e.getMessage(), e
                    .toString()));
          } catch (UserNotFoundException e) {
            logger.debug("User not {} found in this directory; skipping.", username);
          } catch (OperationFailedException e) {
            logger.error(String
                .format("Failed to check directory for user; skipping (%s: %s)", e.getMessage(), e.toString()));
          }
        }

        // Reached when no active directory produced the user, including when the application has
        // no matching directories at all.
        logger.info("The requested username does not appear to be a valid user in any configured LDAP directory.");
        return null;
      }
    });
  }

  private void triggerUserAuthenticatedEvent(Application application, Directory directory, com.atlassian.crowd.model.user.User user) {
    logger.debug(String.format("Firing UserAuthenticatedEvent for User %s in Directory %s", user.getName(), directory
        .getName()));
    // The event carries the application service and application alongside the directory and user,
    // so listeners can tell which application the authentication applies to.
    getEventPublisher().publish(new UserAuthenticatedEvent(getApplicationService(), directory, application, user));
  }

  private ApplicationService getApplicationService() {
    if (applicationService == null) {
      applicationService = (ApplicationService) ContainerManager.getComponent("crowdApplicationService");
    }
    return applicationService;
  }

  private ApplicationDAO getApplicationDao() {
    if (applicationDao == null) {
      applicationDao = (ApplicationDAO) ContainerManager.getComponent("embeddedCrowdApplicationDao");
    }
    return applicationDao;
  }

  /**
   * Both transform and filter return lazy views, so the mappings are read, and the predicate
   * applied, only while the caller iterates.
   */
  private Iterable<Directory> getActiveLdapDirectories(Application application) {
    return Iterables.filter(Iterables.transform(application.getDirectoryMappings(),
        new Function<DirectoryMapping, Directory>() {
          @Override
          public Directory apply(DirectoryMapping from) {
            return from.getDirectory();
          }
        }), new Predicate<Directory>() {
          @Override
          public boolean apply(Directory from) {
            // For example, mappings to an internal directory, an active delegating directory and
            // an inactive connector directory yield only the delegating one.
            return from.isActive() && (from.getType()
                .equals(DirectoryType.DELEGATING) || from.getType()
                    .equals(DirectoryType.CONNECTOR));
          }
        });
  }

  private DirectoryInstanceLoader getDirectoryLoader() {
    if (directoryLoader == null) {
      directoryLoader = (DirectoryInstanceLoader) ContainerManager.getComponent("directoryInstanceLoader");
    }
    return directoryLoader;
  }

  /**
   * Unlike the other getters, this one is protected, and it resolves the bean through the
   * container context.
   */
  protected EventPublisher getEventPublisher() {
    if (eventPublisher == null) {
      eventPublisher = (EventPublisher) ContainerManager.getInstance()
          .getContainerContext()
          .getComponent("eventPublisher");
    }
    return eventPublisher;
  }

  /**
   * Get the DefaultAuthenticator this hook delegates to.
   */
  @Override
  protected DefaultAuthenticator getAuthenticator() {
    // Returns the instance captured in the constructor; it is never replaced afterwards.
    return authenticator;
  }
}
