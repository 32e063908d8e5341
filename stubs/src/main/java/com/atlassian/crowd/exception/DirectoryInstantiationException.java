// Stand-in for Atlassian Crowd's DirectoryInstantiationException (checked).
package com.atlassian.crowd.exception;

public class DirectoryInstantiationException extends Exception {

    public DirectoryInstantiationException(String message) {
        super(message);
    }
}
