// Stand-in for Atlassian Crowd's embedded CrowdService: the host's users, groups and memberships.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.OperationNotPermittedException;

public interface CrowdService {

    User getUser(String name);

    UserWithAttributes getUserWithAttributes(String name);

    User updateUser(User user) throws OperationNotPermittedException;

    Group getGroup(String name);

    boolean isUserMemberOfGroup(User user, Group group);

    boolean addUserToGroup(User user, Group group) throws OperationNotPermittedException;

    /** Adds the user to its directory; a null credential leaves it without password. */
    User addUser(User user, String credential) throws OperationNotPermittedException;

    User renameUser(User user, String newUsername) throws OperationNotPermittedException;

    Group addGroup(Group group) throws OperationNotPermittedException;

    boolean removeUserFromGroup(User user, Group group) throws OperationNotPermittedException;
}
