/*
 * Mutable pair of certificate and private key as PEM strings, filled either by serialization or
 * from a CertificateAndKey.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.commons.cert.api.CertificateAndKey;

public class CertAndKeyPEM {
    public String cert;
    public String key;

    public CertAndKeyPEM() {
        // default constructor used during serialization
    }

    public CertAndKeyPEM(CertificateAndKey certAndKey) {
        this.cert = certAndKey.getCertificatePEM();
        this.key = certAndKey.getPrivateKeyPEM();
    }
}
