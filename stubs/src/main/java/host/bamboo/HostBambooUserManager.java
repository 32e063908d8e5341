// Stand-in for Bamboo's BambooUserManager: users, groups and memberships of the shared HostUserStore, users'
// properties from HostUserProperties.
package host.bamboo;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;
import host.common.HostAtlassianUser;
import host.common.HostUser;
import host.common.HostUserProperties;
import host.common.HostUserStore;
import org.springframework.stereotype.Component;

import java.util.List;

@Component
public class HostBambooUserManager implements BambooUserManager {

    private final HostUserStore store;
    private final HostUserProperties properties;

    public HostBambooUserManager(HostUserStore store, HostUserProperties properties) {
        this.store = store;
        this.properties = properties;
    }

    @Override
    public BambooUser getBambooUser(String username) {
        return HostAtlassianUser.of(store.findUser(username));
    }

    @Override
    public User getUser(String username) {
        return getBambooUser(username);
    }

    /** Creates the user in the given groups; the password is not kept (users log in by single sign-on). */
    @Override
    public User addUser(String username, String password, String email, String fullname, String jabberAddress, List<String> groups) {
        HostUser user = store.createUser(username, fullname, email, true);
        groups.forEach(group -> store.addMembership(username, store.createGroup(group).getName()));
        return new HostAtlassianUser(user);
    }

    @Override
    public void saveUser(User user) {
        if (store.updateUser(user.getName(), user.getFullName(), user.getEmail(), user.isEnabled()) == null) {
            throw new IllegalArgumentException("No user " + user.getName());
        }
    }

    @Override
    public boolean isReadOnly(User user) {
        HostUser stored = store.findUser(user.getName());
        return stored == null || !store.getDirectory(stored.getDirectoryId()).getAllowedOperations().contains(OperationType.UPDATE_USER);
    }

    @Override
    public List<String> getGroupNamesAsList(User user) {
        return store.getGroupNames(user.getName());
    }

    @Override
    public Group getGroup(String groupName) {
        return store.findGroup(groupName);
    }

    @Override
    public Group addGroup(String groupName) {
        return store.createGroup(groupName);
    }

    @Override
    public void addMembership(String groupName, String userName) {
        store.addMembership(userName, groupName);
    }

    @Override
    public void removeMembership(String groupName, String userName) {
        store.removeMembership(userName, groupName);
    }

    @Override
    public PropertySet getPropertySet(User user) {
        return properties.get(user.getName());
    }
}
