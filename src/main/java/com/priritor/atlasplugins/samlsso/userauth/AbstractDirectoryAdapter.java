package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.Principal;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the user of a login in the host's directories, in their order, asking the remote directories as well.
 */
public abstract class AbstractDirectoryAdapter implements DirectoryAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDirectoryAdapter.class);

    private final RemoteDirectoryAdapter remoteDirectoryAdapter;
    private final TransactionTemplate transactionTemplate;
    private final DirectoryManager directoryManager;
    private final CrowdDirectoryService crowdDirectoryService;

    protected AbstractDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, TransactionTemplate transactionTemplate,
            DirectoryManager directoryManager, CrowdDirectoryService crowdDirectoryService) {
        this.remoteDirectoryAdapter = remoteDirectoryAdapter;
        this.transactionTemplate = transactionTemplate;
        this.directoryManager = directoryManager;
        this.crowdDirectoryService = crowdDirectoryService;
    }

    /**
     * Picks the only active user among users found for the same attribute value
     *
     * @throws SamlAuthenticationException if none or more than one of them is active
     */
    @Nonnull
    public static User getSingleActiveUser(@Nonnull List<User> users, String findByAttributeName, String findByAttributeValue,
            String directoryName, @Nonnull AuthenticationTracker tracker) throws SamlAuthenticationException {
        List<User> activeUsers = users.stream().filter(User::isActive).collect(Collectors.toList());
        if (activeUsers.size() != 1) {
            throw new SamlAuthenticationException("Found " + users.size() + " users with <" + findByAttributeName + ":" + findByAttributeValue + "> in directory "
                    + directoryName + ", " + activeUsers.size() + " of them active; exactly one active user is required", tracker);
        }
        tracker.add(logger, Level.INFO, "Found {} users with <{}:{}> in directory {}, using the only active one: {}", users.size(), findByAttributeName,
                findByAttributeValue, directoryName, activeUsers.get(0).getName());
        return activeUsers.get(0);
    }

    /**
     * Find the user whose attribute has the value: in each active directory the remote directory is asked first (if
     * enabled, which also updates the host's copy), then the host's copy; the first directory holding the user wins.
     */
    @Override
    @Nullable
    public Principal findUser(@Nonnull String findByAttributeName, @Nonnull String findByAttributeValue, @Nonnull AuthenticationTracker tracker,
            boolean fetchRemoteDirectories, boolean triggerUpdateInCrowd) throws SamlAuthenticationException {
        for (Directory directory : getAllDirectories()) {
            if (!directory.isActive()) {
                continue;
            }
            Principal remoteUser = remoteDirectoryAdapter.findRemoteUser(findByAttributeName, findByAttributeValue, directory, tracker,
                    fetchRemoteDirectories, triggerUpdateInCrowd);
            List<User> users;
            try {
                users = transactionTemplate.execute(() -> findLocalUsers(directory, findByAttributeName, findByAttributeValue));
            } catch (RuntimeException e) {
                throw new SamlAuthenticationException("Searching user <" + findByAttributeName + ":" + findByAttributeValue + "> in directory "
                        + directory.getName() + " failed", e, tracker);
            }
            if (users.size() == 1) {
                tracker.add(logger, Level.DEBUG, "Found user {} in directory {}", users.get(0).getName(), directory.getName());
                return users.get(0);
            }
            if (users.size() > 1) {
                return getSingleActiveUser(users, findByAttributeName, findByAttributeValue, directory.getName(), tracker);
            }
            if (remoteUser != null) {
                return remoteUser;
            }
        }
        tracker.add(logger, Level.INFO, "User <{}:{}> was not found in any directory", findByAttributeName, findByAttributeValue);
        return null;
    }

    /**
     * The users of the directory whose username, e-mail address or other attribute has the value
     */
    @Nonnull
    private List<User> findLocalUsers(Directory directory, String findByAttributeName, String findByAttributeValue) {
        try {
            if ("ATTR_NAME".equals(findByAttributeName)) {
                return List.of(directoryManager.findUserByName(directory.getId(), findByAttributeValue));
            }
            Property<String> property = "ATTR_EMAIL".equals(findByAttributeName) ? UserTermKeys.EMAIL : new Property<String>() {
                @Override
                public String getPropertyName() {
                    return findByAttributeName;
                }

                @Override
                public Class<String> getPropertyType() {
                    return String.class;
                }
            };
            return directoryManager.searchUsers(directory.getId(),
                    new UserQuery<>(User.class, new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, findByAttributeValue), 0, 100));
        } catch (UserNotFoundException e) {
            return List.of();
        } catch (OperationFailedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean directoryExists(long directoryId) {
        return getAllDirectories().stream().anyMatch(directory -> directory.getId() == directoryId);
    }

    @Override
    public List<Directory> getAllDirectories() {
        return crowdDirectoryService.findAllDirectories();
    }

    @Override
    public void publishJiraBeforeUserAuthenticateEvent(@Nonnull String userName) {
        // only Jira has this event
    }
}
