// Stand-in for Atlassian Crowd's RemoteDirectory: a directory's users as its server holds them.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

public interface RemoteDirectory {

    long getDirectoryId();

    String getDescriptiveName();

    String getValue(String name);

    RemoteDirectory getAuthoritativeDirectory();

    User findUserByName(String name) throws UserNotFoundException, OperationFailedException;

    <T> List<T> searchUsers(EntityQuery<T> query) throws OperationFailedException;

    User updateUserFromRemoteDirectory(User remoteUser) throws OperationFailedException, UserNotFoundException;
}
