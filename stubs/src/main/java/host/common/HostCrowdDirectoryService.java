// Stand-in host's directory service (for Atlassian Crowd's CrowdDirectoryService and DirectoryManager): the
// directories of the shared HostUserStore and their users' attributes.
package host.common;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import org.springframework.stereotype.Component;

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
    public void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws UserNotFoundException {
        HostUser user = store.findUser(username);
        if (user == null || user.getDirectoryId() != directoryId) {
            throw new UserNotFoundException(username);
        }
        store.storeAttributes(username, attributes);
    }
}
