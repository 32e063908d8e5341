// Stand-in for Atlassian Bitbucket's Permission (the global permissions the plugin names).
package com.atlassian.bitbucket.permission;

public enum Permission {
    ADMIN,
    SYS_ADMIN
}
