// Stand-in for Confluence's UserAccessor, UserDetailsManager and atlassian-user GroupManager: users, groups and
// memberships of the shared HostUserStore, users' properties and profile details from HostUserProperties.
package host.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.UserManagementOperationFailedException;
import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.security.password.Credential;
import com.opensymphony.module.propertyset.PropertySet;
import host.common.HostAtlassianUser;
import host.common.HostUser;
import host.common.HostUserProperties;
import host.common.HostUserStore;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;

@Component
public class HostUserAccessor implements UserAccessor, UserDetailsManager, GroupManager {

    private final HostUserStore store;
    private final HostUserProperties properties;

    public HostUserAccessor(HostUserStore store, HostUserProperties properties) {
        this.store = store;
        this.properties = properties;
    }

    @Override
    public boolean exists(String name) {
        return store.findUser(name) != null;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return HostAtlassianUser.of(store.findUser(name));
    }

    @Override
    public ConfluenceUser createUser(User userTemplate, Credential password) {
        if (exists(userTemplate.getName())) {
            throw new InfrastructureException("User already exists: " + userTemplate.getName());
        }
        return new HostAtlassianUser(store.createUser(userTemplate.getName(), userTemplate.getFullName(),
                userTemplate.getEmail(), userTemplate.isEnabled()));
    }

    @Override
    public void saveUser(User user) {
        HostUser stored = requireUser(user);
        store.updateUser(stored.getName(), user.getFullName(), user.getEmail(), stored.isActive());
    }

    @Override
    public boolean isReadOnly(User user) {
        return !allows(requireUser(user).getDirectoryId(), OperationType.UPDATE_USER);
    }

    @Override
    public boolean isDeactivated(User user) {
        return !requireUser(user).isActive();
    }

    @Override
    public void deactivateUser(User user) {
        store.setActive(requireUser(user).getName(), false);
    }

    @Override
    public void reactivateUser(User user) {
        store.setActive(requireUser(user).getName(), true);
    }

    @Override
    public PropertySet getPropertySet(ConfluenceUser user) {
        return properties.get(user.getName());
    }

    @Override
    public String getStringProperty(User user, String key) {
        return properties.get(user.getName()).getString(key);
    }

    @Override
    public void setStringProperty(User user, String key, String value) {
        properties.get(user.getName()).setString(key, value);
    }

    @Override
    public List<String> getGroupNames(User user) {
        return store.getGroupNames(user.getName());
    }

    @Override
    public Group getGroup(String name) {
        return store.findGroup(name);
    }

    @Override
    public Iterable<ConfluenceUser> getMembers(Group group) {
        List<ConfluenceUser> members = new ArrayList<>();
        if (group != null) {
            store.getMembers(group.getName()).forEach(user -> members.add(new HostAtlassianUser(user)));
        }
        return members;
    }

    @Override
    public void addMembership(Group group, User user) {
        changeMembership(group, user, true);
    }

    @Override
    public void removeMembership(Group group, User user) {
        changeMembership(group, user, false);
    }

    @Override
    public Group createGroup(String groupName) {
        return store.createGroup(groupName);
    }

    @Override
    public boolean isReadOnly(Group group) {
        return !allows(HostUserStore.INTERNAL_DIRECTORY_ID, OperationType.UPDATE_GROUP);
    }

    private void changeMembership(Group group, User user, boolean add) {
        if (!allows(requireUser(user).getDirectoryId(), OperationType.UPDATE_GROUP)) {
            throw new UserManagementOperationFailedException("The directory of " + user.getName() + " does not allow group changes");
        }
        try {
            if (add) {
                store.addMembership(user.getName(), group.getName());
            } else {
                store.removeMembership(user.getName(), group.getName());
            }
        } catch (IllegalArgumentException e) {
            throw new UserManagementOperationFailedException(e.getMessage());
        }
    }

    private boolean allows(long directoryId, OperationType operation) {
        return store.getDirectory(directoryId).getAllowedOperations().contains(operation);
    }

    private HostUser requireUser(User user) {
        HostUser stored = store.findUser(user.getName());
        if (stored == null) {
            throw new InfrastructureException("No user " + user.getName());
        }
        return stored;
    }
}
