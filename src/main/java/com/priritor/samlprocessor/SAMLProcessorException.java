/*
 * Single checked exception for SAML processing, wrapping causes such as certificate, parsing or
 * unmarshalling errors, with or without a message.
 */
package com.priritor.samlprocessor;

public class SAMLProcessorException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAMLProcessorException(String message, Throwable cause) {
		super(message, cause);
	}

	public SAMLProcessorException(Throwable cause) {
		super(cause);
	}

	public SAMLProcessorException(String message) {
		super(message);
	}
}
