// Stand-in for FishEye's UserLogin: a logged-in (or trusted) user.
package com.cenqua.fisheye.user;

import java.security.Principal;

public class UserLogin implements Principal {

    private final String userName;

    public UserLogin(String userName) {
        this.userName = userName;
    }

    @Override
    public String getName() {
        return userName;
    }

    @Override
    public String toString() {
        return userName;
    }
}
