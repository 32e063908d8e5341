// Stand-in for Atlassian's Jira RemoveException (checked).
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
    public RemoveException(String message) {
        super(message);
    }
}
