// Stand-in for Atlassian's Bamboo LoginInformation: a user's login statistics.
package com.atlassian.bamboo.user;

public interface LoginInformation {

    long getAuthenticationCount();
}
