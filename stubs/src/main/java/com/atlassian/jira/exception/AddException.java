// Stand-in for Atlassian's Jira AddException (checked).
package com.atlassian.jira.exception;

public class AddException extends Exception {
    public AddException(String message) {
        super(message);
    }
}
