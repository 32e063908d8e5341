package com.priritor.atlasplugins.samlsso;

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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceAuthenticatorHook extends AbstractAuthenticatorHook {
    private final Logger logger = LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);

    private DefaultAuthenticator authenticator;

    private TransactionTemplate transactionTemplate;

    // Looked up lazily from the container on first use.
    private ApplicationService applicationService;
    private ApplicationDAO applicationDao;
    private DirectoryInstanceLoader directoryLoader;
    private EventPublisher eventPublisher;

    public ConfluenceAuthenticatorHook(TransactionTemplate transactionTemplate) throws AuthenticatorHookException {
        logger.debug("Creating ConfluenceAuthenticatorHook...");
        this.transactionTemplate = transactionTemplate;

        Authenticator originalAuthenticator = SecurityConfigFactory
                .getInstance().getAuthenticator();
        if (originalAuthenticator instanceof DefaultAuthenticator) {
            this.authenticator = (DefaultAuthenticator) originalAuthenticator;
        } else {
            throw new AuthenticatorHookException("This authenticator of type "
                    + originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.");
        }
    }


    @Override
    public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, String userid) throws AuthenticatorHookException {
        Class<?> authenticatorClass = DefaultAuthenticator.class;

        Principal principal = getUser(userid);
        if (principal == null) {
            logger.debug("User " + userid + " was not found.");
            return false;
        }

        logger.debug("Principal name is: " + principal.getName() + ", class is: "
                + principal.getClass().getCanonicalName());

        try {

            // Mark the request as a direct login before the session is established.
            String DIRECT_LOGIN = "com.atlassian."+"confluence."+"login.direct";
            httpServletRequest.setAttribute(DIRECT_LOGIN, true);
            
            // InvocationTargetExceptions are handled specially because they can hide their
            // real exception as a property.
            String methodName = "authoriseUserAndEstablishSession";
            Class<?>[] parameterTypes = new Class<?>[] {
                    HttpServletRequest.class, HttpServletResponse.class, Principal.class };
            Object[] parameters = new Object[] { httpServletRequest, httpServletResponse,
                    principal };
            Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName,
                    parameterTypes);
            methodToInvoke.setAccessible(true);
            Object returnValue = methodToInvoke.invoke(authenticator, parameters);
            if (returnValue instanceof Boolean) {
                boolean authenticated = (Boolean) returnValue;
                logger.debug("authoriseUserAndEstablishSession returned " + authenticated);
                return authenticated;
            }
            throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a "
                    + returnValue.getClass().getCanonicalName());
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
    }

    protected Principal getUser(String userid) throws AuthenticatorHookException {

        Principal principal = null;

        // Check the active LDAP directories first, then fall back to the authenticator.
        Object o = findLdapUser(userid);

        if (o == null) {
            Class<?> authenticatorClass = DefaultAuthenticator.class;
            Class<?>[] paramTypes = new Class<?>[] { String.class };
            Object[] params = new Object[] { userid };
            try {
                Method getUserMethod = authenticatorClass.getDeclaredMethod("getUser",
                        paramTypes);
                getUserMethod.setAccessible(true);
                Object userObject = getUserMethod.invoke(authenticator, params);
                if (userObject != null) {
                    if (userObject instanceof Principal) {
                        return (Principal) userObject;
                    }
                    throw new AuthenticatorHookException("getUser method did not return a Principal but a "
                            + userObject.getClass().getCanonicalName());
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
            principal = (Principal) o;
        }
        return principal;
    }
    
    /**
     * Looks the user up in the active LDAP directories of the embedded Crowd application,
     * inside a transaction.
     *
     * @param username The username of the user to look up
     *
     * @return The user, or null if it was not found in any active LDAP directory.
     */
    protected User findLdapUser(final String username) {

        return transactionTemplate.execute(new TransactionCallback<User>() {
            @Override
            public User doInTransaction() {
                Application application;
                try {
                    application = getApplicationDao().findByName("crowd-embedded");
                } catch (ApplicationNotFoundException e) {
                    logger.error(String.format("Unable to load Application singleton %s: %s", e.getMessage(), e.toString()));
                    return null;
                }

                Iterable<Directory> activeDirectories = getActiveLdapDirectories(application);

                com.atlassian.crowd.model.user.User crowdUser = null;

                for (Directory dir : activeDirectories) {
                    try {

                        logger.debug(String.format("Enumerating directory %s (%s): %s",
                                String.valueOf(dir.getId()),
                                dir.getName(), dir.getDescription()));
                        logger.debug(String.format("The directory is of type %s", dir.getType().toString()));

                        RemoteDirectory remoteDir = getDirectoryLoader().getDirectory(dir);

                        if (remoteDir instanceof DelegatedAuthenticationDirectory) {
                            // Add or update the user from LDAP in the delegating directory.
                            logger.debug("Forcing optional 'Copy User on Login' and 'Group Import' processing.");
                            DelegatedAuthenticationDirectory delegatedDir = (DelegatedAuthenticationDirectory) (remoteDir);
                            crowdUser = delegatedDir.addOrUpdateLdapUser(username);
                        } else {
                            logger.debug("Locating user in directory");
                            crowdUser = remoteDir.findUserByName(username);
                        }

                        triggerUserAuthenticatedEvent(application, dir, crowdUser);
                        return new EmbeddedCrowdUser(crowdUser);
                    } catch (DirectoryInstantiationException e) {
                        logger.error(String.format("Unable to instantiate the desired RemoteDirectory; skipping (%s: %s)", e.getMessage(), e.toString()));
                    } catch (UserNotFoundException e) {
                        // This is not an error;
                        logger.debug("User not {} found in this directory; skipping.", username);
                    } catch (OperationFailedException e) {
                        logger.error(String.format("Failed to check directory for user; skipping (%s: %s)", e.getMessage(), e.toString()));
                    }
                }

                logger.info("The requested username does not appear to be a valid user in any configured LDAP directory.");
                return null;
            }
        });
    }

    /**
     * Publishes a UserAuthenticatedEvent for the user found in the given directory.
     */
    private void triggerUserAuthenticatedEvent(Application app, Directory dir, com.atlassian.crowd.model.user.User crowdUser) {
        logger.debug(String.format("Firing UserAuthenticatedEvent for User %s in Directory %s", crowdUser.getName(), dir.getName()));
        getEventPublisher().publish(new UserAuthenticatedEvent(getApplicationService(), dir, app, crowdUser));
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

    private Iterable<Directory> getActiveLdapDirectories(Application application) {
        return Iterables.filter(
                Iterables.transform(application.getDirectoryMappings(),
                        new Function<DirectoryMapping, Directory>() {
                            @Override
                            public Directory apply(DirectoryMapping from) { return from.getDirectory(); }
                        }),
                new Predicate<Directory>() {
                    @Override
                    public boolean apply(Directory from) {
                        return from.isActive() &&
                                (from.getType().equals(DirectoryType.DELEGATING) ||
                                        from.getType().equals(DirectoryType.CONNECTOR));
                    }
                });
    }

    private DirectoryInstanceLoader getDirectoryLoader() {
        if (directoryLoader == null) {
            directoryLoader = (DirectoryInstanceLoader) ContainerManager.getComponent("directoryInstanceLoader");
        }
        return directoryLoader;
    }

    protected EventPublisher getEventPublisher() {
        if (eventPublisher == null) {
            eventPublisher = (EventPublisher) ContainerManager.getInstance().getContainerContext().getComponent("eventPublisher");
        }
        return eventPublisher;
    }



	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

}
