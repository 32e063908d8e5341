package de.priritor.reconfigure.rest.certificate;

import de.priritor.commons.cert.api.CertificateAndKey;

/**
 * Transfer object for PEM text; the no-argument constructor lets Jackson fill these public fields.
 */
public class CertAndKeyPEM {

    public String cert;
    public String key;

    /** Creates an instance for jackson. */
    public CertAndKeyPEM() {
    }

    /**
     * Creates a {@link CertAndKeyPEM} instance for the given {@code certAndKey}
     *
     * @param certAndKey the object will be the source of the new instance
     */
    public CertAndKeyPEM(CertificateAndKey certAndKey) {
        cert = certAndKey.getCertificatePEM();
        key = certAndKey.getPrivateKeyPEM();
    }


}
