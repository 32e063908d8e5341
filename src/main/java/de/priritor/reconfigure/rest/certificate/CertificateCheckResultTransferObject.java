/*
 * Converts a certificate check result into an object with public final fields, which the
 * certificate REST resource returns as JSON. The check flags are copied as they are, and the
 * certificate details go into one map. That map holds the serial number and public key entries
 * only when they are present; the other entries are always added, even when their value is null.
 */
package de.priritor.reconfigure.rest.certificate;

import de.priritor.commons.cert.api.CertificateCheckResult;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

public class CertificateCheckResultTransferObject {

    public final String message;
    public final boolean certSet;
    public final boolean valid;
    public final boolean expired;
    public final boolean hasPrivateKey;
    public final Map<String, Object> info;

    public CertificateCheckResultTransferObject(CertificateCheckResult result) {
        message = result.getMessage();
        certSet = result.isCertSet();
        valid = result.isValid();
        expired = result.isExpired();
        hasPrivateKey = result.hasPrivateKey();
        info = new HashMap<String, Object>();
        // The serial number is stored as its string form, and the key is left out entirely when
        // the result has no serial number, so clients must treat serialNumber as optional.
        if (result.getSerialNumber() != null) {
            info.put("serialNumber", result.getSerialNumber().toString());
        }
        info.put("issuerDN", result.getIssuerDN());
        info.put("notBefore", result.getNotBefore());
        info.put("notAfter", result.getNotAfter());
        info.put("subjectDN", result.getSubjectDN());
        // An RSA key is split into its algorithm, encoding format and hex modulus and exponent, so
        // the common exponent 65537 becomes "10001". Any other key type is stored only as its
        // toString text under publicKey, with no format entry.
        if (result.getPublicKey() instanceof RSAPublicKey) {
            RSAPublicKey rsaPk = (RSAPublicKey) result.getPublicKey();
            info.put("publicKey", rsaPk.getAlgorithm());
            info.put("format", rsaPk.getFormat());
            if (rsaPk.getModulus() != null)
                info.put("modulus", rsaPk.getModulus().toString(16));
            if (rsaPk.getPublicExponent() != null)
                info.put("publicExponent", rsaPk.getPublicExponent().toString(16));
        } else if (result.getPublicKey() != null) {
            info.put("publicKey", result.getPublicKey().toString());
        }
        info.put("sigAlgName", result.getSigAlgName());
        info.put("sigAlgOID", result.getSigAlgOID());
        info.put("signature", result.getSignature());
        info.put("subjectAlternateNames", result.getSubjectAlternateNames());
    }

}
