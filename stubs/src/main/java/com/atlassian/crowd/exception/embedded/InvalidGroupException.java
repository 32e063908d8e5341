// Stand-in for Atlassian Crowd's embedded InvalidGroupException (checked).
package com.atlassian.crowd.exception.embedded;

public class InvalidGroupException extends Exception {

    public InvalidGroupException(String message) {
        super(message);
    }
}
