// Stand-in for FishEye's Auth: the host's authentication provider.
package com.cenqua.fisheye.user;

public interface Auth {
}
