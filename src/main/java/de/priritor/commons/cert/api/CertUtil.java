package de.priritor.commons.cert.api;

import jakarta.annotation.Nullable;

/**
 * Certificate tools for the admin UI and the SAML configuration.
 */
public interface CertUtil {

    /**
     * Creates a self-signed certificate and its private key.
     *
     * @param distinguishedName subject and issuer of the certificate, e.g. "cn=My Service Provider"
     */
    CertificateAndKey createCertificate(String distinguishedName) throws CertUtilException;

    /**
     * Reads a PEM certificate and, if given, its PEM private key, and reports whether they are valid and belong together.
     */
    CertificateCheckResult check(String certificatePEM, @Nullable String privateKeyPEM);
}
