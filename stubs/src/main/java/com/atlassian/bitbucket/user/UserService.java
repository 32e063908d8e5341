// Stand-in for Atlassian Bitbucket's UserService.
package com.atlassian.bitbucket.user;

public interface UserService {

    ApplicationUser getUserByName(String username);

    boolean existsGroup(String groupName);

    boolean isUserInGroup(ApplicationUser user, String groupName);
}
