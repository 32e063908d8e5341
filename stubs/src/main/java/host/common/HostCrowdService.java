// Stand-in host's Crowd service (for Atlassian Crowd's embedded CrowdService): users, groups and memberships of the
// shared HostUserStore.
package host.common;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import org.springframework.stereotype.Component;

@Component
public class HostCrowdService implements CrowdService {

    private final HostUserStore store;

    public HostCrowdService(HostUserStore store) {
        this.store = store;
    }

    @Override
    public User getUser(String name) {
        return store.findUser(name);
    }

    @Override
    public UserWithAttributes getUserWithAttributes(String name) {
        return store.findUser(name);
    }

    @Override
    public User updateUser(User user) throws OperationNotPermittedException {
        User updated = store.updateUser(user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
        if (updated == null) {
            throw new OperationNotPermittedException("User " + user.getName() + " does not exist");
        }
        return updated;
    }

    @Override
    public Group getGroup(String name) {
        return store.findGroup(name);
    }

    @Override
    public boolean isUserMemberOfGroup(User user, Group group) {
        return store.isMember(user.getName(), group.getName());
    }

    @Override
    public User addUser(User user, String credential) throws OperationNotPermittedException {
        try {
            return store.createUser(user.getDirectoryId(), user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
        } catch (IllegalArgumentException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    @Override
    public User renameUser(User user, String newUsername) throws OperationNotPermittedException {
        try {
            return store.renameUser(user.getName(), newUsername);
        } catch (IllegalArgumentException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    @Override
    public Group addGroup(Group group) {
        return store.createGroup(group.getName());
    }

    @Override
    public boolean removeUserFromGroup(User user, Group group) {
        return store.removeMembership(user.getName(), group.getName());
    }

    @Override
    public boolean addUserToGroup(User user, Group group) throws OperationNotPermittedException {
        try {
            return store.addMembership(user.getName(), group.getName());
        } catch (IllegalArgumentException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }
}
