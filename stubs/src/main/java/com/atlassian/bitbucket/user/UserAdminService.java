// Stand-in for Atlassian Bitbucket's UserAdminService.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.util.Set;

public interface UserAdminService {

    DetailedGroup createGroup(String groupName);

    DetailedUser getUserDetails(ApplicationUser user);

    DetailedUser updateUser(String username, String displayName, String emailAddress);

    Page<DetailedGroup> findGroupsWithUser(String username, String groupFilter, PageRequest pageRequest);

    void addUserToGroups(String username, Set<String> groupNames);

    void clearCaptchaChallenge(String username);

    void createUser(String username, String password, String displayName, String emailAddress, boolean addToDefaultGroup);

    void removeUserFromGroup(String groupName, String username);
}
