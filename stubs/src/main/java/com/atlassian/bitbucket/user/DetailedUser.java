// Stand-in for Atlassian Bitbucket's DetailedUser: a user with what its directory lets change.
package com.atlassian.bitbucket.user;

public interface DetailedUser extends ApplicationUser {

    boolean isMutableDetails();

    boolean isMutableGroups();
}
