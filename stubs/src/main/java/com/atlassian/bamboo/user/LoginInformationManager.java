// Stand-in for Atlassian's Bamboo LoginInformationManager: keeps users' login statistics in its loginInformationDao
// (a class, as the plugin reads that field by reflection; the stand-in host's subclass does the bookkeeping).
package com.atlassian.bamboo.user;

public abstract class LoginInformationManager {

    private final LoginInformationDao loginInformationDao;

    protected LoginInformationManager(LoginInformationDao loginInformationDao) {
        this.loginInformationDao = loginInformationDao;
    }

    public abstract void resetFailedLoginAttemptsCount(String username);
}
