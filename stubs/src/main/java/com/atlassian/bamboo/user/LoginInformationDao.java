// Stand-in for Atlassian's Bamboo LoginInformationDao: reads users' login statistics.
package com.atlassian.bamboo.user;

public interface LoginInformationDao {

    LoginInformation getLoginInformationByUserName(String username);
}
