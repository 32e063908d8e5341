// Stand-in for Atlassian's BambooUserManager: Bamboo's users, groups, memberships and user properties.
package com.atlassian.bamboo.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;

public interface BambooUserManager {

    BambooUser getBambooUser(String username);

    User getUser(String username);

    User addUser(String username, String password, String email, String fullname, String jabberAddress, List<String> groups);

    void saveUser(User user);

    boolean isReadOnly(User user);

    List<String> getGroupNamesAsList(User user);

    Group getGroup(String groupName);

    Group addGroup(String groupName);

    void addMembership(String groupName, String userName);

    void removeMembership(String groupName, String userName);

    PropertySet getPropertySet(User user);
}
