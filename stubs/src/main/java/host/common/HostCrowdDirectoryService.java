// Stand-in host's directory service (for Atlassian Crowd's CrowdDirectoryService and DirectoryManager): the
// directories of the shared HostUserStore and their users' attributes.
package host.common;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Component
public class HostCrowdDirectoryService implements CrowdDirectoryService, DirectoryManager {

    private final HostUserStore store;

    public HostCrowdDirectoryService(HostUserStore store) {
        this.store = store;
    }

    @Override
    public List<Directory> findAllDirectories() {
        return store.getDirectories();
    }

    @Override
    public User findUserByName(long directoryId, String userName) throws UserNotFoundException {
        HostUser user = store.findUser(userName);
        if (user == null || user.getDirectoryId() != directoryId) {
            throw new UserNotFoundException(userName);
        }
        return user;
    }

    @Override
    public void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws UserNotFoundException {
        HostUser user = store.findUser(username);
        if (user == null || user.getDirectoryId() != directoryId) {
            throw new UserNotFoundException(username);
        }
        store.storeAttributes(username, attributes);
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) {
        return store.searchUsers(directoryId, query);
    }

    /** Group names of a user of the directory, or names of a group's members in the directory. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) {
        String name = query.getEntityNameToMatch();
        List<String> names = new ArrayList<>();
        if (query.isFindChildren()) {
            store.getMembers(name).stream().filter(user -> user.getDirectoryId() == directoryId).forEach(user -> names.add(user.getName()));
        } else {
            HostUser user = store.findUser(name);
            if (user != null && user.getDirectoryId() == directoryId) {
                names.addAll(store.getGroupNames(name));
            }
        }
        int end = query.getMaxResults() < 0 ? names.size() : Math.min(names.size(), query.getStartIndex() + query.getMaxResults());
        return (List<T>) names.subList(Math.min(query.getStartIndex(), end), end);
    }
}
