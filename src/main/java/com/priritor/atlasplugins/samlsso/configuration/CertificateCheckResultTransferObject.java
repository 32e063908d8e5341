/*
 * Copies the five values of a certificate check result into public final fields, so the result can
 * be returned as a JSON response body.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.samlwrapper.api.CertificateCheckResult;

@SuppressWarnings({"unused", "PublicField"}) // needed for serialization by Jackson
public class CertificateCheckResultTransferObject {


	public final boolean  valid;
	public final boolean  certSet;
	public final boolean  hasPrivateKey;
	public final String   message;
	public final String   readable;


	// Reads every value once, when the object is built; the fields cannot change afterwards.
	public CertificateCheckResultTransferObject(CertificateCheckResult certificateCheckResult) {
		message       = certificateCheckResult.getMessage();
		readable      = certificateCheckResult.getReadable();
		certSet       = certificateCheckResult.isCertSet();
		valid         = certificateCheckResult.isValid();
		hasPrivateKey = certificateCheckResult.hasPrivateKey();
	}

}
