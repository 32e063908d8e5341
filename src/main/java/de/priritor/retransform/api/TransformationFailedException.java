package de.priritor.retransform.api;

/**
 * A transformation could not be carried out, e.g. because of a faulty pattern or regular expression.
 */
public class TransformationFailedException extends Exception {

    public TransformationFailedException(String message) {
        super(message);
    }

    public TransformationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
