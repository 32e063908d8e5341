// Stand-in for atlassian-user's EntityException (checked).
package com.atlassian.user;

public class EntityException extends Exception {

    public EntityException(String message) {
        super(message);
    }
}
