package de.priritor.commons.cert.api;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jakarta.annotation.Nullable;

/**
 * The result of {@link CertUtil#check(String, String)}: whether a certificate was given and could be read, whether it
 * has expired, whether a matching private key was given, and the certificate's details.
 */
public class CertificateCheckResult {
    private final String message;
    private final boolean certSet;
    private final boolean valid;
    private final boolean hasPrivateKey;
    @Nullable
    private final X509Certificate certificate;

    public CertificateCheckResult(String message, boolean certSet, boolean valid, boolean hasPrivateKey,
            @Nullable X509Certificate certificate) {
        this.message = message;
        this.certSet = certSet;
        this.valid = valid;
        this.hasPrivateKey = hasPrivateKey;
        this.certificate = certificate;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCertSet() {
        return certSet;
    }

    /** The certificate could be read and, if a private key was given, the key belongs to it */
    public boolean isValid() {
        return valid;
    }

    public boolean isExpired() {
        return certificate != null && certificate.getNotAfter().before(new Date());
    }

    public boolean hasPrivateKey() {
        return hasPrivateKey;
    }

    public BigInteger getSerialNumber() {
        return certificate == null ? null : certificate.getSerialNumber();
    }

    public String getIssuerDN() {
        return certificate == null ? null : certificate.getIssuerX500Principal().getName();
    }

    public String getSubjectDN() {
        return certificate == null ? null : certificate.getSubjectX500Principal().getName();
    }

    public Date getNotBefore() {
        return certificate == null ? null : certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return certificate == null ? null : certificate.getNotAfter();
    }

    public PublicKey getPublicKey() {
        return certificate == null ? null : certificate.getPublicKey();
    }

    public String getSigAlgName() {
        return certificate == null ? null : certificate.getSigAlgName();
    }

    public String getSigAlgOID() {
        return certificate == null ? null : certificate.getSigAlgOID();
    }

    public byte[] getSignature() {
        return certificate == null ? null : certificate.getSignature();
    }

    public Collection<List<?>> getSubjectAlternateNames() {
        try {
            return certificate == null ? null : certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            return null;
        }
    }
}
