package com.priritor.atlasplugins.samlsso.servlet;

public class InvalidUrlException extends Exception {

    public InvalidUrlException(String path) {
        super("Invalid URL: " + path);
    }
}
