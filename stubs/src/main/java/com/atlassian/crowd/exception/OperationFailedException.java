// Stand-in for Atlassian Crowd's OperationFailedException (checked).
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {

    public OperationFailedException(String message) {
        super(message);
    }
}
