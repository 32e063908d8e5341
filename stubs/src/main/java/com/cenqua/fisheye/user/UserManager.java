// Stand-in for FishEye's UserManager (bean "fecruUserManager"); FishEye is a jakarta.servlet host.
package com.cenqua.fisheye.user;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface UserManager {

    Auth getAuthenticationProvider();

    UserLogin createTrustedUserLogin(String username);

    UserLogin createTrustedUserLogin(String username, boolean createIfMissing, boolean cacheResult);

    void logout(HttpServletRequest request, HttpServletResponse response);

    void resetFailedLoginAttempts(String username);
}
