package de.priritor.commons.cert.api;

public class CertUtilException extends Exception {
    public CertUtilException(String message) {
        super(message);
    }

    public CertUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
