package com.priritor.samlwrapper.impl;

import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.cert.impl.CertUtilImpl;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;

/** A test IdP for tests that log in through the plugin's servlets: it reads the SP's requests and signs its answers. */
public final class TestIdp {

    public static final String ENTITY_ID = "https://idp.test";

    private static final CertificateAndKey KEY = createKey();

    private TestIdp() {
    }

    private static CertificateAndKey createKey() {
        try {
            return new CertUtilImpl().createCertificate("cn=Test IdP");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String certificatePEM() {
        return KEY.getCertificatePEM();
    }

    /** The request (AuthnRequest, LogoutRequest) in a Redirect binding's SAMLRequest parameter. */
    public static RequestAbstractType readRedirectRequest(String samlRequest) throws Exception {
        return (RequestAbstractType) SamlMessages.parse(SamlMessages.decode(samlRequest, true));
    }

    /** The SAMLResponse parameter of a login answer, its assertion signed, with the attributes given. */
    public static String response(String acs, String audience, String inResponseTo, String nameId, Map<String, List<String>> attributes)
            throws Exception {
        DateTime now = new DateTime();
        String until = now.plusMinutes(5).toString();
        StringBuilder attributeXml = new StringBuilder();
        attributes.forEach((name, values) -> {
            attributeXml.append("<saml:Attribute Name=\"").append(name).append("\">");
            values.forEach(value -> attributeXml.append("<saml:AttributeValue>").append(value).append("</saml:AttributeValue>"));
            attributeXml.append("</saml:Attribute>");
        });
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"r" + SamlMessages.createID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + acs + "\""
                + " InResponseTo=\"" + inResponseTo + "\"><saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"a" + SamlMessages.createID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + nameId + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData InResponseTo=\"" + inResponseTo + "\" NotOnOrAfter=\"" + until + "\" Recipient=\"" + acs + "\"/>"
                + "</saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\"" + now.minusMinutes(1) + "\" NotOnOrAfter=\"" + until + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"s-" + nameId + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + (attributes.isEmpty() ? "" : "<saml:AttributeStatement>" + attributeXml + "</saml:AttributeStatement>") + "</saml:Assertion></samlp:Response>";
        Response response = (Response) SamlMessages.parse(xml);
        return signed(response.getAssertions().get(0), response);
    }

    /** The SAMLResponse parameter of a successful answer to a LogoutRequest, signed. */
    public static String logoutResponse(String destination, String inResponseTo) throws Exception {
        String xml = "<samlp:LogoutResponse xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"l" + SamlMessages.createID() + "\" Version=\"2.0\" IssueInstant=\"" + new DateTime() + "\" Destination=\"" + destination + "\""
                + " InResponseTo=\"" + inResponseTo + "\"><saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status></samlp:LogoutResponse>";
        SignableSAMLObject logoutResponse = (SignableSAMLObject) SamlMessages.parse(xml);
        return signed(logoutResponse, logoutResponse);
    }

    private static String signed(SignableSAMLObject signed, SignableSAMLObject message) throws Exception {
        SamlMessages.sign(signed, SamlMessages.credential(KEY.getCertificatePEM(), KEY.getPrivateKeyPEM()));
        return SamlMessages.encodeBase64(SamlMessages.toXml(message).getBytes(StandardCharsets.UTF_8));
    }
}
