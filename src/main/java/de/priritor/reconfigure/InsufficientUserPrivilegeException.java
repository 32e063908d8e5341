package de.priritor.reconfigure;

/**
 * Thrown when a request comes from no logged-in user, or from a user without the required privilege.
 */
public class InsufficientUserPrivilegeException extends Exception {

    private InsufficientUserPrivilegeException(String message) {
        super(message);
    }

    public static InsufficientUserPrivilegeException noUserid() {
        return new InsufficientUserPrivilegeException("No user is logged in");
    }

    public static InsufficientUserPrivilegeException insufficientPrivilege(String username) {
        return new InsufficientUserPrivilegeException("User " + username + " has insufficient privileges");
    }
}
