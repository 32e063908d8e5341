// Stand-in for Atlassian Bitbucket's PermissionService (the plugin only imports it).
package com.atlassian.bitbucket.permission;

public interface PermissionService {
}
