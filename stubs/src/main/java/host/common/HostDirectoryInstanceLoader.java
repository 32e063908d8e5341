// Stand-in host's directory loader (for Atlassian Crowd's DirectoryInstanceLoader): the runtime directory behind a
// configured LDAP (DELEGATING, CONNECTOR) or CROWD directory, whose server is the shared HostUserStore itself.
package host.common;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import org.springframework.stereotype.Component;

import java.util.List;

@Component
public class HostDirectoryInstanceLoader implements DirectoryInstanceLoader {

    private final HostUserStore store;

    public HostDirectoryInstanceLoader(HostUserStore store) {
        this.store = store;
    }

    @Override
    public RemoteDirectory getDirectory(Directory directory) throws DirectoryInstantiationException {
        if (directory.getType() == DirectoryType.INTERNAL) {
            throw new DirectoryInstantiationException(directory.getName() + " is an internal directory, not a remote one");
        }
        RemoteDirectory server = new StoreDirectory(directory);
        return directory.getType() == DirectoryType.DELEGATING
                ? new DelegatedAuthenticationDirectory(directory, server) : new DbCachingRemoteDirectory(directory, server);
    }

    /** The remote server's view of a directory: the store's users in it. */
    private class StoreDirectory implements RemoteDirectory {

        private final Directory directory;

        StoreDirectory(Directory directory) {
            this.directory = directory;
        }

        @Override
        public long getDirectoryId() {
            return directory.getId();
        }

        @Override
        public String getDescriptiveName() {
            return directory.getName();
        }

        @Override
        public String getValue(String name) {
            return directory.getValue(name);
        }

        @Override
        public RemoteDirectory getAuthoritativeDirectory() {
            return this;
        }

        @Override
        public User findUserByName(String name) throws UserNotFoundException {
            HostUser user = store.findUser(name);
            if (user == null || user.getDirectoryId() != directory.getId()) {
                throw new UserNotFoundException(name);
            }
            return user;
        }

        /** Users whose e-mail or attribute (by the restriction's property name) equals the term; names if asked for String. */
        @Override
        public <T> List<T> searchUsers(EntityQuery<T> query) {
            return store.searchUsers(directory.getId(), query);
        }

        @Override
        public User updateUserFromRemoteDirectory(User remoteUser) throws UserNotFoundException {
            return findUserByName(remoteUser.getName());
        }
    }
}
