// Stand-in for Atlassian Crowd's OperationNotPermittedException (checked).
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception {

    public OperationNotPermittedException(String message) {
        super(message);
    }
}
