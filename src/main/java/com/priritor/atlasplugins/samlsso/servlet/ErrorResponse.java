package com.priritor.atlasplugins.samlsso.servlet;

/**
 * The JSON body of a REST error answer.
 */
public class ErrorResponse {

    private final String message;

    public ErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
