// Stand-in for Jira's UserManager ("jiraUserManager"), UserUtil, UserService and GroupManager: Jira's users and groups
// are those of the shared HostUserStore; what a user's directory allows decides what may be changed.
package host.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import host.common.HostDirectory;
import host.common.HostUser;
import host.common.HostUserStore;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

@Component("jiraUserManager")
public class HostJiraUsers implements UserManager, UserUtil, UserService, GroupManager {

    private static final Logger log = LoggerFactory.getLogger(HostJiraUsers.class);

    private final HostUserStore store;

    public HostJiraUsers(HostUserStore store) {
        this.store = store;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return JiraApplicationUser.of(store.findUser(userName));
    }

    @Override
    public boolean canUpdateUser(ApplicationUser user) {
        return allows(user, OperationType.UPDATE_USER);
    }

    @Override
    public boolean canUpdateGroupMembershipForUser(ApplicationUser user) {
        return allows(user, OperationType.UPDATE_GROUP);
    }

    private boolean allows(ApplicationUser user, OperationType operation) {
        HostUser stored = user == null ? null : store.findUser(user.getUsername());
        HostDirectory directory = stored == null ? null : store.getDirectory(stored.getDirectoryId());
        return directory != null && directory.getAllowedOperations().contains(operation);
    }

    @Override
    public Collection<ApplicationUser> getJiraAdministrators() {
        return activeUsers(false);
    }

    @Override
    public Collection<ApplicationUser> getJiraSystemAdministrators() {
        return activeUsers(true);
    }

    private Collection<ApplicationUser> activeUsers(boolean systemAdministrators) {
        List<ApplicationUser> found = new ArrayList<>();
        for (HostUser user : store.getUsers()) {
            if (systemAdministrators ? store.isSystemAdmin(user.getName()) : store.isAdmin(user.getName())) {
                found.add(JiraApplicationUser.of(user));
            }
        }
        return found;
    }

    @Override
    public SortedSet<String> getGroupNamesForUser(String userName) {
        return new TreeSet<>(store.getGroupNames(userName));
    }

    @Override
    public void addUserToGroup(Group group, ApplicationUser userToAdd) throws PermissionException, AddException {
        if (!canUpdateGroupMembershipForUser(userToAdd)) {
            throw new PermissionException("The directory of " + userToAdd + " does not allow changing its groups");
        }
        try {
            store.addMembership(userToAdd.getUsername(), group.getName());
        } catch (IllegalArgumentException e) {
            throw new AddException(e.getMessage());
        }
    }

    @Override
    public void removeUserFromGroup(Group group, ApplicationUser userToRemove) throws PermissionException, RemoveException {
        if (!canUpdateGroupMembershipForUser(userToRemove)) {
            throw new PermissionException("The directory of " + userToRemove + " does not allow changing its groups");
        }
        if (!store.removeMembership(userToRemove.getUsername(), group.getName())) {
            throw new RemoveException(userToRemove + " is not a member of " + group.getName());
        }
    }

    @Override
    public CreateUserValidationResult validateCreateUser(CreateUserRequest request) {
        Map<String, String> errors = new LinkedHashMap<>();
        ApplicationUser actor = request.getLoggedInUser();
        if (actor != null && !store.isAdmin(actor.getUsername())) {
            errors.put("permission", "You do not have the permission to create users.");
        }
        if (StringUtils.isBlank(request.getUsername())) {
            errors.put("username", "You must specify a username.");
        } else if (store.findUser(request.getUsername()) != null) {
            errors.put("username", "A user with that username already exists.");
        }
        HostDirectory directory = store.getDirectory(directoryId(request));
        if (directory == null || !directory.getAllowedOperations().contains(OperationType.CREATE_USER)) {
            errors.put("directoryId", "Users cannot be created in directory " + directoryId(request) + ".");
        }
        return new CreateUserValidationResult(request, () -> errors);
    }

    @Override
    public ApplicationUser createUser(CreateUserValidationResult result) throws PermissionException, CreateException {
        if (!result.isValid()) {
            throw new CreateException("Invalid request: " + result.getErrorCollection().getErrors());
        }
        CreateUserRequest request = result.getCreateUserRequest();
        try {
            HostUser user = store.createUser(directoryId(request), request.getUsername(), request.getDisplayName(),
                    request.getEmailAddress(), true);
            log.info("Created user {} in directory {} (notification: {}, application access: {})", user.getName(),
                    user.getDirectoryId(), request.shouldSendNotification(), request.hasApplicationAccess());
            return JiraApplicationUser.of(user);
        } catch (IllegalArgumentException e) {
            throw new CreateException(e.getMessage());
        }
    }

    private static long directoryId(CreateUserRequest request) {
        return request.getDirectoryId() == null ? HostUserStore.INTERNAL_DIRECTORY_ID : request.getDirectoryId();
    }

    @Override
    public Group getGroup(String groupName) {
        return store.findGroup(groupName);
    }

    @Override
    public Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException {
        if (StringUtils.isBlank(groupName)) {
            throw new InvalidGroupException("A group needs a name");
        }
        if (store.findGroup(groupName) != null) {
            throw new InvalidGroupException("Group " + groupName + " already exists");
        }
        return store.createGroup(groupName);
    }
}
