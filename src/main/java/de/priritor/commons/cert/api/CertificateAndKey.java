package de.priritor.commons.cert.api;

public class CertificateAndKey {
    private final String certificatePEM;
    private final String privateKeyPEM;

    public CertificateAndKey(String certificatePEM, String privateKeyPEM) {
        this.certificatePEM = certificatePEM;
        this.privateKeyPEM = privateKeyPEM;
    }

    public String getCertificatePEM() {
        return certificatePEM;
    }

    public String getPrivateKeyPEM() {
        return privateKeyPEM;
    }
}
