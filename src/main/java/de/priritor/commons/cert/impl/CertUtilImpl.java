package de.priritor.commons.cert.impl;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertUtilException;
import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.cert.api.CertificateCheckResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import jakarta.annotation.Nullable;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CertUtil} on the JDK's crypto, with BouncyCastle for what the JDK can't do: building a certificate, writing
 * PEM and reading PKCS#1 and PKCS#8 private keys.
 */
public class CertUtilImpl implements CertUtil {
    private static final Logger logger = LoggerFactory.getLogger(CertUtilImpl.class);

    private static final int KEY_SIZE = 2048;
    private static final Duration VALIDITY = Duration.ofDays(10 * 365);
    private static final byte[] PROBE = "private key check".getBytes(StandardCharsets.UTF_8);

    @Override
    public CertificateAndKey createCertificate(String distinguishedName) throws CertUtilException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();

            X500Name name = new X500Name(distinguishedName);
            Instant now = Instant.now();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(Duration.ofDays(1))),
                    Date.from(now.plus(VALIDITY)), name, keyPair.getPublic());
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

            return new CertificateAndKey(toPem(certificate), toPem(new JcaPKCS8Generator(keyPair.getPrivate(), null)));
        } catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException e) {
            throw new CertUtilException("Creating a certificate for " + distinguishedName + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public CertificateCheckResult check(String certificatePEM, @Nullable String privateKeyPEM) {
        boolean keySet = privateKeyPEM != null && !privateKeyPEM.trim().isEmpty();
        if (certificatePEM == null || certificatePEM.trim().isEmpty()) {
            return new CertificateCheckResult("No certificate set", false, false, keySet, null);
        }

        X509Certificate certificate;
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificatePEM.trim().getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            logger.debug("Reading certificate failed", e);
            return new CertificateCheckResult("Certificate can't be read: " + e.getMessage(), true, false, keySet, null);
        }

        if (!keySet) {
            return new CertificateCheckResult("Certificate is valid", true, true, false, certificate);
        }
        try {
            if (!belongTogether(readPrivateKey(privateKeyPEM), certificate.getPublicKey())) {
                return new CertificateCheckResult("Private key does not belong to the certificate", true, false, true, certificate);
            }
        } catch (IOException | GeneralSecurityException e) {
            logger.debug("Reading private key failed", e);
            return new CertificateCheckResult("Private key can't be read: " + e.getMessage(), true, false, true, certificate);
        }
        return new CertificateCheckResult("Certificate and private key are valid", true, true, true, certificate);
    }

    public static PrivateKey readPrivateKey(String privateKeyPEM) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(privateKeyPEM.trim()))) {
            Object pem = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (pem instanceof PEMKeyPair) {
                return converter.getPrivateKey(((PEMKeyPair) pem).getPrivateKeyInfo());
            } else if (pem instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) pem);
            }
            throw new IOException("no unencrypted PEM private key found");
        }
    }

    /** Signs a probe with the private key and verifies it with the public key */
    private static boolean belongTogether(PrivateKey privateKey, PublicKey publicKey) throws GeneralSecurityException {
        if (!privateKey.getAlgorithm().equals(publicKey.getAlgorithm())) {
            return false;
        }
        String algorithm = privateKey.getAlgorithm().equals("EC") ? "ECDSA" : privateKey.getAlgorithm();
        Signature signature = Signature.getInstance("SHA256with" + algorithm);
        signature.initSign(privateKey);
        signature.update(PROBE);
        byte[] signed = signature.sign();
        signature.initVerify(publicKey);
        signature.update(PROBE);
        return signature.verify(signed);
    }

    private static String toPem(Object object) throws IOException {
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(object);
        }
        return pem.toString();
    }
}
