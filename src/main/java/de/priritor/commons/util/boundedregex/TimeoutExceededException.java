package de.priritor.commons.util.boundedregex;

/**
 * Thrown when matching a regular expression takes longer than its time limit.
 */
public class TimeoutExceededException extends Exception {
    public TimeoutExceededException(String message) {
        super(message);
    }
}
