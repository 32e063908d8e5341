// Stand-in for Atlassian's Confluence UserManagementOperationFailedException: a user directory refused a change.
package com.atlassian.confluence.user;

import com.atlassian.core.exception.InfrastructureException;

public class UserManagementOperationFailedException extends InfrastructureException {

    public UserManagementOperationFailedException(String message) {
        super(message);
    }
}
