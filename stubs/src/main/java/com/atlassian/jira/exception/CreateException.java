// Stand-in for Atlassian's Jira CreateException (checked).
package com.atlassian.jira.exception;

public class CreateException extends Exception {
    public CreateException(String message) {
        super(message);
    }
}
