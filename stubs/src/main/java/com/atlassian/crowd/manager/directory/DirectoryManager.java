// Stand-in for Atlassian Crowd's DirectoryManager.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {

    List<Directory> findAllDirectories();

    void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
            throws UserNotFoundException, OperationFailedException;
}
