// Stand-in for FishEye's FishEyeAuthenticator: the base of authenticator plugins.
package com.cenqua.fisheye.user.plugin;

public abstract class FishEyeAuthenticator {
}
