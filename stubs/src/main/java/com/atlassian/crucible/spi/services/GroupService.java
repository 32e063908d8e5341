// Stand-in for Atlassian Crucible's GroupService.
package com.atlassian.crucible.spi.services;

public interface GroupService {

    boolean exist(String groupName);
}
