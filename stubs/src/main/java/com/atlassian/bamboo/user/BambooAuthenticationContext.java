// Stand-in for Atlassian's BambooAuthenticationContext: the user logged in for the current request.
package com.atlassian.bamboo.user;

public interface BambooAuthenticationContext {

    BambooUser getUser();
}
