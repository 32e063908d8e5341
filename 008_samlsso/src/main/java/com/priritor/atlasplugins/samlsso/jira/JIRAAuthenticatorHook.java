package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.security.login.LoginStoreImpl;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.PluginConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JIRA-specific class for setting the JIRA login cookie.
 */
public class JIRAAuthenticatorHook extends AbstractAuthenticatorHook
{
	/**
	 * slf4j Logger
	 */
	private final Logger logger = LoggerFactory.getLogger(JIRAAuthenticatorHook.class);
	
	/**
	 * AtlassianTransactionTemplate
	 */
	private final TransactionTemplate transactionTemplate;
	
	/**
	 * DefaultAuthenticator of JIRA
	 */
	private final DefaultAuthenticator authenticator;
	/**
	 * EventPublisher for JIRA to notify it of login events
	 */
	private final EventPublisher eventPublisher;
	/**
	 * CrowdService for authenticating users
	 */
	private final CrowdService crowdService;
	/**
	 * CrowdDirectoryService for finding the user's directory
	 */
	private final CrowdDirectoryService crowdDirectoryService;
	/*
	 * LoginStorage
	 */
	private final LoginStore loginStore;
	
	private final PluginConfiguration pluginConfiguration;
	/**
	 * Creates a JIRAAutenticatrHook
	 * 
	 * @param pluginConfiguration pluginConfiguration to know whether to enable users for login
	 * @param transactionTemplate the TransactionTemplate for database activity 
	 * @param eventPublisher the JIRA EventPublisher for sending login events
	 * @param crowdService CrowdService for checking users and getting Users
	 * @param crowdDirectoryService CrowdDirectoryService for getting the users' directories
	 */
	public JIRAAuthenticatorHook(final PluginConfiguration pluginConfiguration, TransactionTemplate transactionTemplate, EventPublisher eventPublisher, CrowdService crowdService, CrowdDirectoryService crowdDirectoryService){
		this.pluginConfiguration = pluginConfiguration;
		this.transactionTemplate = transactionTemplate;
		this.eventPublisher = eventPublisher;
		this.crowdService = crowdService;
		this.crowdDirectoryService = crowdDirectoryService;
		
		// Only a DefaultAuthenticator is accepted, because its authoriseUserAndEstablishSession is
		// invoked by reflection below. Any other authenticator makes construction fail.
		Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		if(originalAuthenticator instanceof DefaultAuthenticator)
		{
			this.authenticator = (DefaultAuthenticator)originalAuthenticator;
			// A missing LoginStore is only logged; construction still succeeds.
			loginStore = (LoginStore) ComponentAccessor.getComponent(LoginStoreImpl.class);
			if(loginStore == null){
				logger.error("Retrieving the LoginStore failed!");
			}
		}
		else{
			this.authenticator = null;
			throw new AuthenticatorHookException("This authenticator of type "+originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.");
		}
	}
	/**
	 * For JIRA, we reply using the ComponentAccessor
	 * @see com.priritor.atlasplugins.samlsso.AuthenticatorHook#isLoggedInUser()
	 */
	@Override
	public boolean isLoggedInUser() {
		return ComponentAccessor.getJiraAuthenticationContext().isLoggedInUser();
	}
	/**
	 * {@inheritDoc}
	 * @see com.priritor.atlasplugins.samlsso.AuthenticatorHook#authoriseUserAndEstablishSession(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
	 */
	@Override 
	public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String userid) throws AuthenticatorHookException {		
	
		//get the authenticator class
		Class<?> authenticatorClass = DefaultAuthenticator.class;
		
		//get the user and check whether it exists
		User principal = getUser(userid);
		// Unknown and inactive users yield false rather than an exception, and no login attempt is
		// recorded for them.
		if(principal == null){
			logger.debug("User " + userid + " was not found.");
			return false;
		}
		logger.debug("Principal name is: " + principal.getName() + ", class is: " + principal.getClass().getCanonicalName());
		
		//try to have the user logged in
		boolean authenticated = false;
		try {

			//String constant constructs for the reflection API
			String methodName = "authoriseUserAndEstablishSession";
			// getDeclaredMethod on DefaultAuthenticator itself means the method must be declared
			// in that class with exactly this signature. An inherited or differently typed one
			// raises NoSuchMethodException.
			Class<?>[] parameterTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class, Principal.class};
			Object [] parameters = new Object[]{httpServletRequest, httpServletResponse, principal};
			
			// try to get the method without exception
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			//make the method accessible
			methodToInvoke.setAccessible(true);
			//get the method's return value and check whether it is boolean
			Object returnValue = methodToInvoke.invoke(authenticator, parameters);
			if(!(returnValue instanceof Boolean))	
			{
				throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName());		
			}			
			//now get the authentication value
			authenticated = (Boolean) returnValue;
			logger.debug("authoriseUserAndEstablishSession returned " + authenticated);
			
			//publish the LoginEvent if it works
			if(authenticated)
			{
				// LoginEvent is published only after a successful login.
				final LoginEvent loginEvent = new LoginEvent(principal);
				eventPublisher.publish(loginEvent);
			}	
			/*temporarily add the user to jira-users and try the login again,
			 * only if the first login attempt failed
			 */
			else if (pluginConfiguration.isEnableUserForLogin())
			{
				// The retry happens only when the first attempt failed and the option is on. The
				// user belongs to jira-users only for that retry, and the finally removes them
				// even if the call throws.
				if (addUserToJiraUsers(principal))
				{		
						// now try to log the user in again
						try
						{
							returnValue = methodToInvoke.invoke(authenticator, parameters);
							authenticated = (Boolean) returnValue;
						} finally
						{
							removeUserFromJiraUsers(principal);
						}
						if( authenticated )
						{	
							//publish the LoginEvent if it works
							final LoginEvent loginEvent = new LoginEvent(principal);
							eventPublisher.publish(loginEvent);
						}
				}
			}
			
			// The attempt is recorded with its final outcome, covering the retry as well.
			loginStore.recordLoginAttempt(principal, authenticated);
			
			//return whether the authentication was successful
			return authenticated;
		// handle all the possible exceptions
		} catch (SecurityException e) {
			throw new AuthenticatorHookException(e);
		} catch (NoSuchMethodException e) {
			throw new AuthenticatorHookException(e);
		} catch (IllegalArgumentException e) {
			throw new AuthenticatorHookException(e);
		} catch (IllegalAccessException e) {
			throw new AuthenticatorHookException(e);
		} catch (InvocationTargetException e) {
			// The cause is unwrapped so callers see the authenticator's own exception rather than
			// the reflection wrapper.
			throw new AuthenticatorHookException(e.getCause());
		}
	}
	
	/**
	 * internal method for adding an user to the jira-users group
	 * 
	 * @param user user to add to the group
	 * @return true if successful, otherwise false
	 */
	protected boolean addUserToJiraUsers(User user)
	{
		try
		{
			logger.debug("Adding {} to jira-users", user.getName());
			// The group name is fixed to jira-users, independent of the configured groups.
			final Group jiraUsers = crowdService.getGroup("jira-users");
			return this.crowdService.addUserToGroup(user, jiraUsers);
		} catch (com.atlassian.crowd.exception.OperationNotPermittedException e)
		{
			logger.warn("Could not add {} to jira-users", user.getName(), e);
			return false;
		}
	}
	
	/**
	 * internal method for removing a user from jira users
	 * 
	 * @param user user to remove from the group
	 * @return true if successful, otherwise false
	 */
	protected boolean removeUserFromJiraUsers(User user)
	{
		try
		{
			logger.debug("Removing {} from jira-users", user.getName());
			final Group jiraUsers = crowdService.getGroup("jira-users");
			return this.crowdService.removeUserFromGroup(user, jiraUsers);
		} catch (com.atlassian.crowd.exception.OperationNotPermittedException e)
		{
			logger.warn("Could not remove {} from jira-users", user.getName(), e);
			return false;
		}
	}
	
	/**
	 * Finds a user in one of JIRA's directories and adds an active user to the configured groups
	 * 
	 * @param userid userid of the user to find
	 * @return User if the user was found and is active, otherwise null
	 */
	protected User getUser(final String userid) throws AuthenticatorHookException
	{
		// The directory search and the group additions run in one transaction.
		return transactionTemplate.execute(new TransactionCallback<User>()
		{
			@Override
			public User doInTransaction()
			{
				final DirectoryManager directoryManager = (DirectoryManager) ComponentAccessor.getComponent(DirectoryManager.class);
				// get all directories
				final List<Directory> directories = crowdDirectoryService.findAllDirectories();
				// Directories are searched in the order returned. The first match wins, and later
				// directories are only logged as skipped.
				User foundUser = null;
				//try to get each directory
				for (final Directory dir : directories)
				{
					// only continue searching if the user was not found
					if (foundUser == null)
					{
						final long id = dir.getId();
						try
						{
							foundUser = directoryManager.findUserByName(id, userid);
							logger.debug("Found user {} in directory {}", foundUser.getName(), dir.getName());
						} catch (final UserNotFoundException e)
						{
							logger.debug("User was not found in {}.", dir.getName());
						} catch (Exception e)
						{
							// Errors other than UserNotFoundException are logged, and the search
							// goes on with the next directory.
							logger.error("Finding the user in directory {} failed", dir.getName(), e);
							e.printStackTrace();
						}
					} else
					{
						logger.debug("Already found user {}, skipping directory {}", userid, dir.getName());
					}
				}
				// check if the user exists and is active
				final User user = foundUser;

				// An inactive user is treated as not found, and no groups are added.
				if (user != null && user.isActive())
				{
					for (String groupName : pluginConfiguration.getGroupsToAddUserToList())
					{
						// Entries that are blank after trimming are skipped instead of being
						// looked up.
						if(groupName.trim().isEmpty())
						{
							logger.warn("groupName is empty, skipping");
							continue;
						}
						Group group = crowdService.getGroup(groupName);
						// Unknown groups and existing memberships are left alone silently.
						if (group != null && !crowdService.isUserMemberOfGroup(user, group))
							try
							{
								final boolean result = crowdService.addUserToGroup(user, group);
								if (result)
									logger.debug("added {} to group {}", user.getName(), group.getName());
							} catch (Exception e)
							{
								// A failed group addition aborts the whole login by throwing out
								// of the transaction callback.
								throw new AuthenticatorHookException("Adding " + user.getName() + " to group " + group.getName() + " failed", e);
							}
					}
					return user;
				} else
				{
					logger.warn("User {} was not found in any configured user directory", userid);
					return null;
				}
			}
		});
	}
	/**
	 * {@inheritDoc}
	 * @see com.priritor.atlasplugins.samlsso.AbstractAuthenticatorHook#getAuthenticator()
	 */
	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

}
