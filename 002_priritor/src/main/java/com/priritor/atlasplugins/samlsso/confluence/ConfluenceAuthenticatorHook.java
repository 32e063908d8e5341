/*
 * Links a SAML single sign-on flow to Confluence's Seraph login: it turns a user id into a
 * Principal and opens a session through the configured DefaultAuthenticator. The constructor keeps
 * that authenticator. authoriseUserAndEstablishSession calls getUser, which searches the
 * crowd-embedded application's active delegating or connector directories inside a transaction,
 * provisioning delegated users and publishing a UserAuthenticatedEvent. Only when none of those
 * directories yields the user does it call DefaultAuthenticator's own getUser by reflection. The
 * resulting Principal goes to the authenticator's protected authoriseUserAndEstablishSession, also
 * by reflection. Crowd components are fetched from the Spring container on first use and cached in
 * fields.
 */
package com.priritor.atlasplugins.samlsso.confluence;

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

public class ConfluenceAuthenticatorHook extends AbstractAuthenticatorHook {

    private final Logger logger = LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);
    /**
     * Set once in the constructor and used as the target of every reflective call;
     * getAuthenticator also hands it to the base class.
     */
    private DefaultAuthenticator authenticator;

    /**
     * Wraps the whole directory search in findLdapUser so its Crowd database work runs in one
     * transaction.
     */
    private TransactionTemplate transactionTemplate;

    /**
     * This and the next three fields stay null until their lazy getter first fetches them from the
     * container, and are reused afterwards.
     */
    private ApplicationService applicationService;

    private ApplicationDAO applicationDao;

    private DirectoryInstanceLoader directoryLoader;

    private EventPublisher eventPublisher;

    // We need to get a TransactionTemplate to perform our own database (plugin)
    // transactions
    public ConfluenceAuthenticatorHook(final TransactionTemplate transactionTemplate) throws AuthenticatorHookException {
        logger.debug("Creating ConfluenceAuthenticatorHook...");
        this.transactionTemplate = transactionTemplate;

        // The configured DefaultAuthenticator is kept so its protected methods can be called via reflection.
        Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        // Any other authenticator type fails construction, because the reflective lookups search
        // DefaultAuthenticator's declared methods.
        if (originalAuthenticator instanceof DefaultAuthenticator) {
            this.authenticator = (DefaultAuthenticator) originalAuthenticator;
        } else {
            throw new AuthenticatorHookException("This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.");
        }
    }

    @Override
    public boolean isLoggedInUser() {
        // A user counts as logged in when Confluence has bound one to the current thread.
        return AuthenticatedUserThreadLocal.get() != null;
    }

    @Override
    public boolean authoriseUserAndEstablishSession(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final String userid)
            throws AuthenticatorHookException {

        // The protected method of DefaultAuthenticator is invoked via reflection.
        Class<?> clazz = DefaultAuthenticator.class;
        // Null means neither the directories nor DefaultAuthenticator know the id, so no session
        // is attempted and false is returned.
        Principal principal = getUser(userid);
        if (principal == null) {
            logger.debug("User " + userid + " was not found.");
            return false;
        }
        logger.debug("Principal name is: " + principal.getName() + ", class is: " + principal.getClass().getCanonicalName());
        boolean authenticated;
        try {
            String DIRECT_LOGIN = "com.atlassian.confluence.login.direct";
            // Marks the request with Confluence's direct-login attribute before the session is
            // established.
            httpServletRequest.setAttribute(DIRECT_LOGIN, true);
            String methodName = "authoriseUserAndEstablishSession";
            Class<?>[] parameterTypes = new Class[] { javax.servlet.http.HttpServletRequest.class,
                    javax.servlet.http.HttpServletResponse.class, java.security.Principal.class };
            Object[] parameters = new Object[] { httpServletRequest, httpServletResponse, principal };
            // getDeclaredMethod finds only methods declared on DefaultAuthenticator itself, with
            // this exact parameter list; setAccessible lifts the protected access check.
            Method methodToInvoke = clazz.getDeclaredMethod(methodName, parameterTypes);
            methodToInvoke.setAccessible(true);
            // Invoked on the stored instance, so an override in a subclass of DefaultAuthenticator
            // still runs through normal virtual dispatch.
            Object returnValue = methodToInvoke.invoke(this.authenticator, parameters);
            // A non-Boolean result is rejected as an error rather than read as false.
            if (!(returnValue instanceof Boolean)) {
                throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a "
                        + returnValue.getClass().getCanonicalName());
            }
            authenticated = ((Boolean) returnValue).booleanValue();
            logger.debug("authoriseUserAndEstablishSession returned " + authenticated);
        } catch (SecurityException e) {
            throw new AuthenticatorHookException(e);
        } catch (NoSuchMethodException e) {
            throw new AuthenticatorHookException(e);
        } catch (IllegalArgumentException e) {
            throw new AuthenticatorHookException(e);
        } catch (IllegalAccessException e) {
            throw new AuthenticatorHookException(e);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so callers see the authenticator's own exception, not the
            // reflection wrapper.
            throw new AuthenticatorHookException(e.getCause());
        }
        return authenticated;

    }

    /**
     * Checks first if the user exists in an LDAP directory and syncs the user, and only then
     * falls back to the getUser-method of DefaultAuthenticator.
     *  @see DefaultAuthenticator#getUser(String)
     */
    protected Principal getUser(final String userid) throws AuthenticatorHookException {
        Principal principal = null;
        // A non-null directory result wins outright; DefaultAuthenticator is consulted only when
        // this is null.
        Object ldapUser = findLdapUser(userid);
        if (ldapUser == null) {
            Class<?> clazz = DefaultAuthenticator.class;
            Class<?>[] paramTypes = { String.class };
            Object[] params = { userid };

            try {
                // Same reflective pattern as authoriseUserAndEstablishSession: the exact signature
                // is looked up on DefaultAuthenticator and access is opened.
                Method getUserMethod = clazz.getDeclaredMethod("getUser", paramTypes);
                getUserMethod.setAccessible(true);
                Object userObject = getUserMethod.invoke(this.authenticator, params);
                if (userObject != null) {
                    if (!(userObject instanceof Principal)) {
                        throw new AuthenticatorHookException("getUser method did not return a Principal but a "
                                + userObject.getClass().getCanonicalName());
                    }
                    principal = (Principal) userObject;
                    return principal;
                }
                // Null from DefaultAuthenticator means an unknown user and is passed on unchanged.
                return null;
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
            return (Principal) ldapUser;
        }
    }

    /**
     * Walks the active delegating and connector directories in mapping order and returns the first
     * user found, wrapped as EmbeddedCrowdUser. It returns null if the application is missing or
     * no directory yields the user. A directory that fails to load or to look up is logged and
     * skipped.
     */
    protected User findLdapUser(final String username) {
        // Perform all DB work in a transaction
        return transactionTemplate.execute(new TransactionCallback<User>() {
            @Override
            public User doInTransaction() {
                // The application is reused several times in the loop below.
                Application application;
                try {
                    // If this lookup fails, no directory is searched and null is returned, so
                    // getUser falls back to DefaultAuthenticator.
                    application = getApplicationDao().findByName("crowd-embedded");
                } catch (ApplicationNotFoundException e) {
                    logger.error(String.format("Unable to load Application singleton %s: %s", e.getMessage(),
                            e.toString()));
                    return null;
                }

                // A lazy view; mapping and filtering happen as the loop iterates.
                Iterable<Directory> activeDirectories = getActiveLdapDirectories(application);

                for (Directory dir : activeDirectories) {
                    try {
                        logger.debug(String.format("Enumerating directory %s (%s): %s", String.valueOf(dir.getId()),
                                dir.getName(), dir.getDescription()));
                        logger.debug(String.format("The directory is of type %s", dir.getType().toString()));
                        RemoteDirectory remoteDir = getDirectoryLoader().getDirectory(dir);
                        // For a delegated authentication directory, trigger a
                        // "provision" call to ensure the user is provisioned
                        // before authentication. This mimics the behavior of
                        // "Create Users on First Login"
                        com.atlassian.crowd.model.user.User crowdUser;
                        if (remoteDir instanceof DelegatedAuthenticationDirectory) {
                            logger.debug("Forcing optional 'Copy User on Login' and 'Group Import' processing.");
                            // Delegated directories go through addOrUpdateLdapUser, so the user is
                            // created or refreshed locally from LDAP as part of the lookup; other
                            // directories are only queried.
                            crowdUser = ((DelegatedAuthenticationDirectory) remoteDir).addOrUpdateLdapUser(username);
                        } else {
                            logger.debug("Locating user in directory");
                            crowdUser = remoteDir.findUserByName(username);
                        }

                        // Published only after a successful lookup and right before returning, so
                        // each successful call fires exactly one event, for the directory that
                        // supplied the user.
                        triggerUserAuthenticatedEvent(application, dir, crowdUser);
                        // The first directory that finds the user ends the search; later
                        // directories are not consulted, even if they hold the same name.
                        return new EmbeddedCrowdUser(crowdUser);
                    } catch (DirectoryInstantiationException e) {
                        logger.error(String.format(
                                "Unable to instantiate the desired RemoteDirectory; skipping (%s: %s)", e.getMessage(),
                                e.toString()));
                    } catch (UserNotFoundException e) {
                        // A missing user is expected here, so it is logged at debug level and the
                        // loop moves on.
                        logger.debug("User not {} found in this directory; skipping.", username);
                    } catch (OperationFailedException e) {
                        logger.error(String.format("Failed to check directory for user; skipping (%s: %s)",
                                e.getMessage(), e.toString()));
                    }
                }

                // Reached only when every filtered directory was skipped or the filtered list was
                // empty.
                logger.info("The requested username does not appear to be a valid user in any configured LDAP directory.");
                return null;
            }
        });
    }

    /**
     * Publishes a UserAuthenticatedEvent for the given user.
     *
     * @see com.atlassian.crowd.event.user.UserAuthenticatedEvent
     */
    private void triggerUserAuthenticatedEvent(Application application, Directory directory,
            com.atlassian.crowd.model.user.User user) {
        logger.debug(String.format("Firing UserAuthenticatedEvent for User %s in Directory %s", user.getName(),
                directory.getName()));
        // The ApplicationService is loaded lazily, the first time an event is fired.
        getEventPublisher().publish(new UserAuthenticatedEvent(getApplicationService(), directory, application, user));
    }

    // Properly lazy-load the component
    private ApplicationService getApplicationService() {
        if (applicationService == null) {
            // Looked up by bean name on the first call only; later calls reuse the cached field.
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
     * Maps each of the application's directory mappings to its Directory, then keeps active ones
     * of type DELEGATING or CONNECTOR. For example, mappings to an inactive connector and an
     * active internal directory both drop out, leaving an empty result. Both steps are lazy Guava
     * views, so they are re-evaluated each time the result is iterated.
     */
    private Iterable<Directory> getActiveLdapDirectories(final Application application) {
        Iterable<Directory> applicationDirectories = Iterables.transform(application.getDirectoryMappings(),
                new Function<DirectoryMapping, Directory>() {
                    @Override
                    public Directory apply(DirectoryMapping input) {
                        return input.getDirectory();
                    }
                });
        // Since we're only interested in LDAP authentication, filter out all
        // directories that aren't of "type" DELEGATING or CONNECTOR, per the
        // class
        // docs for DirectoryType
        Iterable<Directory> activeLdapDirectories = Iterables.filter(applicationDirectories,
                new Predicate<Directory>() {
                    @Override
                    public boolean apply(Directory input) {
                        return input.isActive()
                                && (input.getType().equals(DirectoryType.DELEGATING) || input.getType().equals(
                                        DirectoryType.CONNECTOR));
                    }
                });

        return activeLdapDirectories;
    }

    // Properly lazy-load the component
    private DirectoryInstanceLoader getDirectoryLoader() {
        if (directoryLoader == null) {
            directoryLoader = (DirectoryInstanceLoader) ContainerManager.getComponent("directoryInstanceLoader");
        }
        return directoryLoader;
    }

    protected EventPublisher getEventPublisher() {
        if (eventPublisher == null) {
            // Unlike the other getters, this one resolves the component through the container
            // context.
            eventPublisher = (EventPublisher) ContainerManager.getInstance().getContainerContext()
                    .getComponent("eventPublisher");
        }
        return eventPublisher;
    }

    @Override
    protected DefaultAuthenticator getAuthenticator() {
        return this.authenticator;
    }

}
