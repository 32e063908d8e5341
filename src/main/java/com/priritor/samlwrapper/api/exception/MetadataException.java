package com.priritor.samlwrapper.api.exception;

/**
 * Metadata could not be read, checked or created.
 */
public class MetadataException extends SAMLWrapperException {

    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
