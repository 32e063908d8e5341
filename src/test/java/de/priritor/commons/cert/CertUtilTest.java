package de.priritor.commons.cert;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.cert.api.CertificateCheckResult;
import de.priritor.commons.cert.impl.CertUtilImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CertUtilTest {
    private final CertUtil certUtil = new CertUtilImpl();

    @Test
    void createdCertificateAndKeyCheckAsValid() throws Exception {
        CertificateAndKey created = certUtil.createCertificate("cn=SAML SingleSignOn certificate for http://localhost:2990/jira");

        CertificateCheckResult check = certUtil.check(created.getCertificatePEM(), created.getPrivateKeyPEM());

        assertTrue(check.isValid(), check.getMessage());
        assertTrue(check.hasPrivateKey());
        assertFalse(check.isExpired());
        assertEquals("CN=SAML SingleSignOn certificate for http://localhost:2990/jira", check.getSubjectDN());
    }

    @Test
    void keyOfAnotherCertificateOrGarbageIsInvalid() throws Exception {
        CertificateAndKey first = certUtil.createCertificate("cn=first");
        CertificateAndKey second = certUtil.createCertificate("cn=second");

        assertFalse(certUtil.check(first.getCertificatePEM(), second.getPrivateKeyPEM()).isValid());
        assertFalse(certUtil.check("-----BEGIN CERTIFICATE-----\nnonsense\n-----END CERTIFICATE-----", null).isValid());
    }
}
