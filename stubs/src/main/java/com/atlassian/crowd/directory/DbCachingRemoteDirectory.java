// Stand-in for Atlassian Crowd's DbCachingRemoteDirectory: a remote directory (LDAP, Crowd) whose users the host
// caches; here the cache and the remote server are one store, so reads and updates go to the remote directory.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

public class DbCachingRemoteDirectory implements RemoteDirectory {

    private final Directory directory;
    private final RemoteDirectory remoteDirectory;

    public DbCachingRemoteDirectory(Directory directory, RemoteDirectory remoteDirectory) {
        this.directory = directory;
        this.remoteDirectory = remoteDirectory;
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
        return remoteDirectory;
    }

    @Override
    public User findUserByName(String name) throws UserNotFoundException, OperationFailedException {
        return remoteDirectory.findUserByName(name);
    }

    @Override
    public <T> List<T> searchUsers(EntityQuery<T> query) throws OperationFailedException {
        return remoteDirectory.searchUsers(query);
    }

    @Override
    public User updateUserFromRemoteDirectory(User remoteUser) throws OperationFailedException, UserNotFoundException {
        return remoteDirectory.findUserByName(remoteUser.getName());
    }
}
