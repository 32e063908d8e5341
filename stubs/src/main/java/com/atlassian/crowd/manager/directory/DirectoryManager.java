// Stand-in for Atlassian Crowd's DirectoryManager.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {

    List<Directory> findAllDirectories();

    User findUserByName(long directoryId, String userName) throws UserNotFoundException, OperationFailedException;

    void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws UserNotFoundException, OperationFailedException;

    /** Users of the directory that the query's restriction matches (names if the query returns String). */
    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws OperationFailedException;

    /** Names of the groups a user is directly in (or of the members of a group, if the query finds children). */
    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) throws OperationFailedException;
}
