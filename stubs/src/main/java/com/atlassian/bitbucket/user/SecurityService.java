// Stand-in for Atlassian Bitbucket's SecurityService.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {

    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
