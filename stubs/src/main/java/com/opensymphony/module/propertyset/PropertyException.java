// Stand-in for OpenSymphony's PropertyException: a property could not be read or written.
package com.opensymphony.module.propertyset;

public class PropertyException extends RuntimeException {

    public PropertyException(String message) {
        super(message);
    }
}
