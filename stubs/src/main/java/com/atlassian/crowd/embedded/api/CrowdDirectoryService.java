// Stand-in for Atlassian Crowd's embedded CrowdDirectoryService: the host's configured directories.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {

    List<Directory> findAllDirectories();
}
