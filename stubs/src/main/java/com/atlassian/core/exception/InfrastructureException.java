// Stand-in for Atlassian's atlassian-core InfrastructureException: an unchecked failure of the host's infrastructure.
package com.atlassian.core.exception;

public class InfrastructureException extends RuntimeException {

    public InfrastructureException(String message) {
        super(message);
    }
}
