// Stand-in for atlassian-user's GroupManager (Confluence).
package com.atlassian.user;

public interface GroupManager {

    Group getGroup(String groupName) throws EntityException;

    Group createGroup(String groupName) throws EntityException;

    boolean isReadOnly(Group group) throws EntityException;
}
