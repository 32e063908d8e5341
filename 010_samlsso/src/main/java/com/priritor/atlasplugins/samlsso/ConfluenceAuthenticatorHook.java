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

public class ConfluenceAuthenticatorHook implements AuthenticatorHook {
	private final Logger logger=LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);
	private DefaultAuthenticator authenticator;
	private TransactionTemplate transactionTemplate;
	private ApplicationService applicationService;
    private ApplicationDAO applicationDao;
    private DirectoryInstanceLoader directoryLoader;
    private EventPublisher eventPublisher;

    public ConfluenceAuthenticatorHook(TransactionTemplate transactionTemplate) throws AuthenticatorHookException{
    	logger.debug("Creating ConfluenceAuthenticatorHook...");
    	this.transactionTemplate=transactionTemplate;
    	
    	Authenticator original=SecurityConfigFactory.getInstance().getAuthenticator();
    	if(original instanceof DefaultAuthenticator){
    		authenticator=(DefaultAuthenticator)original;
    	}else{
    		throw new AuthenticatorHookException("This authenticator of type "+original.getClass().getCanonicalName()+"is not a DefaultAuthenticator.");
    	}
    }
    
	public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,String userid) throws AuthenticatorHookException {
		Class<?> authenticatorClass=DefaultAuthenticator.class;
		
		Principal principal=getUser(userid);
		
		if(principal==null){
			logger.debug("User "+userid+" was not found.");
			return false;
		}else{
			logger.debug("Principal name is: "+principal.getName()+", class is: "+principal.getClass().getCanonicalName());
		}
		
		
		Object returnValue;
		
		try {
			String DIRECT_LOGIN = "com.atlassian.confluence.login.direct";
			httpServletRequest.setAttribute(DIRECT_LOGIN,true);
			
			String methodName="authoriseUserAndEstablishSession";
			Class<?>[] parameterTypes={HttpServletRequest.class,HttpServletResponse.class,Principal.class};
			Object[] parameters={httpServletRequest,httpServletResponse,principal};

			Method methodToInvoke=authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			methodToInvoke.setAccessible(true);
			
			returnValue=methodToInvoke.invoke(authenticator,parameters);
			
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
		if(returnValue instanceof Boolean){
			boolean authenticated=((Boolean)returnValue).booleanValue();
			logger.debug("authoriseUserAndEstablishSession returned "+authenticated);
			return authenticated;	
		}else{
			throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a "+returnValue.getClass().getCanonicalName());
		}
	}


	protected Principal getUser(String userid) throws AuthenticatorHookException {
		Object user;
		Principal principal=null;
		
		user=findLdapUser(userid);
		
		if(user==null){
			Class<?> authenticatorClass=DefaultAuthenticator.class;
			
			Class<?>[] paramTypes={String.class};
			Object[] params={userid};
			
			try {
				Method getUserMethod=authenticatorClass.getDeclaredMethod("getUser",paramTypes);
				getUserMethod.setAccessible(true);
				user=getUserMethod.invoke(authenticator, params);
				if(user!=null){
					if(user instanceof Principal){
						principal=(Principal)user;
					}else{
						throw new AuthenticatorHookException("getUser method did not return a Principal but a "+user.getClass().getCanonicalName());
					}
				}else{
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
		}else{
			principal=(Principal)user;
		}
		return principal;
	}

	protected User findLdapUser(final String username) {
        return transactionTemplate.execute(new TransactionCallback<User>(){
            public User doInTransaction()
            {
                Application application;

                try {
                    application = getApplicationDao().findByName("crowd-embedded");
                } catch (ApplicationNotFoundException e) {
                    logger.error(String.format("Unable to load Application singleton %s: %s", e.getMessage(), e.toString()));
                    return null;
                }

                Iterable<Directory> activeDirectories = getActiveLdapDirectories(application);

                // Enumerate all active directories that are either of the connector family or delegator family types.
                // The iterable is lazy, so the filter is applied while iterating.
                for (Directory dir : activeDirectories) {
                    try {
                        logger.debug(String.format("Enumerating directory %s (%s): %s", String.valueOf(dir.getId()), dir.getName(), dir.getDescription()));
                        logger.debug(String.format("The directory is of type %s", dir.getType().toString()));

                        RemoteDirectory remoteDir = getDirectoryLoader().getDirectory(dir);
                        com.atlassian.crowd.model.user.User crowdUser;

                        if (remoteDir instanceof DelegatedAuthenticationDirectory)
                        {
                            // Only DelegatedAuthenticationDirectory knows how to force-run the optional 'Copy User on Login' and 'Group Import' processing
                            logger.debug("Forcing optional 'Copy User on Login' and 'Group Import' processing.");
                            crowdUser = ((DelegatedAuthenticationDirectory) remoteDir).addOrUpdateLdapUser(username);
                        }
                        else
                        {
                            // It's not a delegating directory. Try to look up the user in the authentication directory.
                            logger.debug("Locating user in directory");
                            crowdUser = remoteDir.findUserByName(username);
                        }

                        triggerUserAuthenticatedEvent(application, dir, crowdUser);
                        return new EmbeddedCrowdUser(crowdUser);

                    } catch (DirectoryInstantiationException e) {
                        logger.error(String.format("Unable to instantiate the desired RemoteDirectory; skipping (%s: %s)", e.getMessage(), e.toString()));
                    } catch (UserNotFoundException e) {
                        logger.debug("User not found in this directory; skipping.");
                    } catch (OperationFailedException e) {
                        logger.error(String.format("Failed to check directory for user; skipping (%s: %s)", e.getMessage(), e.toString()));
                    }
                }

                logger.info("The requested username does not appear to be a valid user in any configured LDAP directory.");

                return null;
            }
        });
	}

    private void triggerUserAuthenticatedEvent(Application application, Directory directory, com.atlassian.crowd.model.user.User user)
    {
        logger.debug(String.format("Firing UserAuthenticatedEvent for User %s in Directory %s", user.getName(), directory.getName()));
        getEventPublisher().publish(new UserAuthenticatedEvent(getApplicationService(), directory, application, user));
    }

    private ApplicationService getApplicationService ()
    {
        if (applicationService == null)
        {
            applicationService = (ApplicationService) ContainerManager.getComponent("crowdApplicationService");
        }

        return applicationService;
    }
	
	private ApplicationDAO getApplicationDao()
    {
 
        if (applicationDao == null) {
            applicationDao = (ApplicationDAO) ContainerManager.getComponent("embeddedCrowdApplicationDao");
        }
 
        return applicationDao;
    }
	
	private Iterable<Directory> getActiveLdapDirectories(Application application)
    {
        return Iterables.filter(
            Iterables.transform(application.getDirectoryMappings(),
                // Transform into an iterable of Directory objects
                new Function<DirectoryMapping, Directory>() {
                    public Directory apply(DirectoryMapping from) {
                        return from.getDirectory();
                    }
                }
            ),
            // Filter by active status and directory type
            new Predicate<Directory>() {
                public boolean apply(Directory from) {
                    return from.isActive() &&
                        (from.getType().equals(DirectoryType.DELEGATING) || from.getType().equals(DirectoryType.CONNECTOR));
                }
            }
        );
    }
	
	
    private DirectoryInstanceLoader getDirectoryLoader()
    {
        if (directoryLoader == null) {
            directoryLoader = (DirectoryInstanceLoader) ContainerManager.getComponent("directoryInstanceLoader");
        }
 
        return directoryLoader;
    }
    
    protected EventPublisher getEventPublisher()
    {
        if (eventPublisher == null)
        {
        	eventPublisher = (EventPublisher) ContainerManager.getInstance().getContainerContext().getComponent("eventPublisher");
            
        }

        return eventPublisher;
    }
}
