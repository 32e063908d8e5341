// Stand-in for Atlassian Crowd's UserNotFoundException (checked).
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {

    public UserNotFoundException(String message) {
        super(message);
    }
}
