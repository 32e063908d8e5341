// Stand-in for atlassian-user's User (Confluence, Bamboo).
package com.atlassian.user;

import java.security.Principal;

public interface User extends Entity, Principal {

    String getFullName();

    String getEmail();

    boolean isEnabled();
}
