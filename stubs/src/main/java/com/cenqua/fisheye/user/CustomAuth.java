// Stand-in for FishEye's CustomAuth: the authentication provider that delegates to an authenticator plugin.
package com.cenqua.fisheye.user;

import com.cenqua.fisheye.user.plugin.FishEyeAuthenticator;

public class CustomAuth implements Auth {

    private final FishEyeAuthenticator mPlugin;

    public CustomAuth(FishEyeAuthenticator plugin) {
        this.mPlugin = plugin;
    }
}
