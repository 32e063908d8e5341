// Stand-in for Atlassian's Jira GroupManager: Jira's groups.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;

public interface GroupManager {
    Group getGroup(String groupName);

    Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException;
}
