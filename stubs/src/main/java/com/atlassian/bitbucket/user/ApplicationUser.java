// Stand-in for Atlassian Bitbucket's ApplicationUser.
package com.atlassian.bitbucket.user;

import java.security.Principal;

public interface ApplicationUser extends Principal {

    boolean isActive();
}
