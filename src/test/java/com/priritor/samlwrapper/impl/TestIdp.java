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

    /** The metadata of an IdP with this IdP's signing certificate, display name "Test IdP" and Redirect binding SSO URL entityId/sso. */
    public static String metadata(String entityId) throws Exception {
        String certificate = SamlMessages.encodeBase64(SamlMessages.readCertificate(KEY.getCertificatePEM()).getEncoded());
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:mdui=\"urn:oasis:names:tc:SAML:metadata:ui\""
                + " entityID=\"" + entityId + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:Extensions><mdui:UIInfo><mdui:DisplayName xml:lang=\"en\">Test IdP</mdui:DisplayName></mdui:UIInfo></md:Extensions>"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                + certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + entityId + "/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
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
