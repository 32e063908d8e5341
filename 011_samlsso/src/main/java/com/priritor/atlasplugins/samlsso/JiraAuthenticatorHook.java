package com.priritor.atlasplugins.samlsso;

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
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraAuthenticatorHook extends AbstractAuthenticatorHook {
    private final Logger logger = LoggerFactory.getLogger(JiraAuthenticatorHook.class);

    private TransactionTemplate transactionTemplate;
    private List<String> groupsToAddUserTo;
    private DefaultAuthenticator authenticator;
    private EventPublisher eventPublisher;
    private CrowdService crowdService;
    private CrowdDirectoryService crowdDirectoryService;
    private boolean enableUserForLogin;

    public JiraAuthenticatorHook(TransactionTemplate transactionTemplate, List<String> groupsToAddUserTo,
        boolean enableUserForLogin, EventPublisher eventPublisher, CrowdService crowdService,
        CrowdDirectoryService crowdDirectoryService) {
        this.transactionTemplate = transactionTemplate;
        this.groupsToAddUserTo = groupsToAddUserTo;
        this.eventPublisher = eventPublisher;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.enableUserForLogin = enableUserForLogin;

        Authenticator originalAuthenticator = SecurityConfigFactory.getInstance()
                .getAuthenticator();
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

        User principal = getUser(userid);
        if (principal == null) {
            logger.debug("User " + userid + " was not found.");
            return false;
        } else {

            logger.debug("Principal name is: " + principal.getName() + ", class is: "
                    + principal.getClass().getCanonicalName());
        }

        try {
            // InvocationTargetExceptions are handled specially because they can hide their
            // real exception as a property.
            String methodName = "authoriseUserAndEstablishSession";
            Class<?>[] parameterTypes = new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class,
                    Principal.class };
            Object[] parameters = new Object[] { httpServletRequest, httpServletResponse, principal };
            Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);

            methodToInvoke.setAccessible(true);
            Object returnValue = methodToInvoke.invoke(authenticator, parameters);
            if (returnValue instanceof Boolean) {
                boolean authenticated = (Boolean) returnValue;
                logger.debug("authoriseUserAndEstablishSession returned " + authenticated);
                
                if (authenticated) {
                    // Fire event, normally this is fired but since we bypass the authenticator it never gets to fire it but some listeners might need it 
                    LoginEvent loginEvent = new LoginEvent(principal);
                    eventPublisher.publish(loginEvent);
                } else if (enableUserForLogin && addUserToJiraUsers(principal)) {
                    Object newReturnValue = methodToInvoke.invoke(authenticator, parameters);

                    // Result of a second attempt while the user is in jira-users
                    boolean nowAuthenticated = (Boolean) newReturnValue;

                    removeUserFromJiraUsers(principal);

                    if (nowAuthenticated) {
                        // Fire event, normally this is fired but since we bypass the authenticator it never gets to fire it but some listeners might need it
                        LoginEvent loginEvent = new LoginEvent(principal);
                        eventPublisher.publish(loginEvent);
                    }

                    authenticated = nowAuthenticated;
                }

                return authenticated;
            } else {
                throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a "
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
            throw new AuthenticatorHookException(e.getCause());
        }
    }

    /**
     * Adds the user to the jira-users group.
     * 
     * @param user The remote user
     * 
     * @return true if successful, false otherwise
     */
    protected boolean addUserToJiraUsers(User user) {
        try {
            logger.debug("Adding {} to jira-users", user.getName());

            Group jiraUsers = crowdService.getGroup("jira-users");

            return crowdService.addUserToGroup(user, jiraUsers);
        } catch (OperationNotPermittedException e) {
            logger.warn("Could not add {} to jira-users", user.getName(), e);
            return false;
        }
    }

    /**
     * Removes the user from the jira-users group.
     * 
     * @param user The remote user
     * 
     * @return true if successful, false otherwise
     */
    protected boolean removeUserFromJiraUsers(User user) {
        try {
            logger.debug("Removing {} from jira-users", user.getName());

            Group jiraUsers = crowdService.getGroup("jira-users");

            return crowdService.removeUserFromGroup(user, jiraUsers);
        } catch (OperationNotPermittedException e) {
            logger.warn("Could not remove {} from jira-users", user.getName(), e);
            return false;
        }
    }

    protected User getUser(final String userid) throws AuthenticatorHookException {

        return transactionTemplate.execute(new TransactionCallback<User>() {
            @Override
            public User doInTransaction() {
                User foundUser = null;
                DirectoryManager directoryManager = ComponentAccessor.getComponent(DirectoryManager.class);
                List<Directory> directories = crowdDirectoryService.findAllDirectories();
                for (Directory dir : directories) {
                    if (foundUser == null) {
                        long id = dir.getId();
                        try {
                            foundUser = directoryManager.findUserByName(id, userid);
                            logger.debug("Found user {} in directory {}",
                                    new Object[] { foundUser.getName(), dir.getName() });
                        } catch (UserNotFoundException e) {
                            logger.debug("User was not found in {}.", dir.getName());
                        } catch (Exception e) {
                            logger.error("Finding the user in directory {} failed", dir.getName(), e);
                            e.printStackTrace();
                        }
                    } else {
                        logger.debug("Already found user {}, skipping directory {}",
                                new Object[] { userid, dir.getName() });
                    }
                }

                User user = foundUser;

                if (user != null && user.isActive()) {
                    for (String groupName : groupsToAddUserTo) {
                        if (groupName.trim().isEmpty()) {
                            logger.warn("groupName is empty, skipping");

                        } else {
                            Group group = crowdService.getGroup(groupName);
                            if (group != null && !crowdService.isUserMemberOfGroup(user, group)) {
                                try {
                                    if (crowdService.addUserToGroup(user, group)) {
                                        logger.debug("added {} to group {}", user.getName(), group.getName());
                                    }
                                } catch (Exception e) {
                                    throw new AuthenticatorHookException(
                                            "Adding " + user.getName() + " to group " + group.getName() + " failed", e);
                                }
                            }
                        }
                    }
                } else {
                    user = null;
                    logger.warn("User {} was not found in any configured user directory", userid);
                }

                return user;
            }
        });

    }

    @Override
    protected DefaultAuthenticator getAuthenticator() {
        return authenticator;
    }

}
