// Stand-in for Atlassian's Confluence UserAccessor: users, groups, memberships and user properties.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.security.password.Credential;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;

public interface UserAccessor {

    boolean exists(String name);

    ConfluenceUser getUserByName(String name);

    ConfluenceUser createUser(User userTemplate, Credential password);

    void saveUser(User user);

    boolean isReadOnly(User user);

    boolean isDeactivated(User user);

    void deactivateUser(User user);

    void reactivateUser(User user);

    PropertySet getPropertySet(ConfluenceUser user);

    List<String> getGroupNames(User user);

    Group getGroup(String name);

    Iterable<ConfluenceUser> getMembers(Group group);

    void addMembership(Group group, User user);

    void removeMembership(Group group, User user);
}
