package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;

import de.priritor.commons.cert.impl.CertUtilImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.namespace.QName;

import org.opensaml.Configuration;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Building, signing, encoding and decoding of SAML messages for the HTTP-Redirect and HTTP-POST bindings, done the way
 * the older com.priritor.samlprocessor did it (deflate and base64 by hand, an auto-submitting form for POST).
 */
final class SamlMessages {

    private static final Logger logger = LoggerFactory.getLogger(SamlMessages.class);

    static final String SIGNATURE_ALGORITHM = SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;

    private static final Map<String, String> JCA_ALGORITHMS = Map.of(
            SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1, "SHA1withRSA",
            SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256, "SHA256withRSA",
            SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA512, "SHA512withRSA",
            SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA256, "SHA256withECDSA");

    private static final BasicParserPool PARSER_POOL = new BasicParserPool();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SamlMessages() {
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    static Issuer issuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    /** A random ID of 40 characters that starts with a letter, as an xs:ID must. */
    static String createID() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        char[] chars = new char[40];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = (char) ('a' + ((bytes[i] >> 4) & 0x0f));
            chars[i * 2 + 1] = (char) ('a' + (bytes[i] & 0x0f));
        }
        return String.valueOf(chars);
    }

    /** The XML of a message parameter: base64, and deflated when it came by the Redirect binding. */
    static String decode(String encoded, boolean deflated) throws SAMLWrapperException {
        byte[] bytes = Base64.decode(encoded);
        if (bytes == null || bytes.length == 0) {
            throw new SAMLWrapperException("SAML message is not base64 encoded");
        }
        if (!deflated) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SAMLWrapperException("Inflating the SAML message failed: " + e.getMessage(), e);
        }
    }

    static XMLObject parse(String xml) throws SAMLWrapperException {
        try {
            Element element = PARSER_POOL.parse(new StringReader(xml)).getDocumentElement();
            return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        } catch (XMLParserException | UnmarshallingException | NullPointerException e) {
            throw new SAMLWrapperException("Reading the SAML message failed: " + e.getMessage(), e);
        }
    }

    static Element marshall(XMLObject object) throws SAMLWrapperException {
        try {
            return object.getDOM() != null ? object.getDOM()
                    : Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
        } catch (MarshallingException e) {
            throw new SAMLWrapperException("Writing the SAML message failed: " + e.getMessage(), e);
        }
    }

    static String toXml(XMLObject object) throws SAMLWrapperException {
        return XMLHelper.nodeToString(marshall(object));
    }

    static String encodeBase64(byte[] data) {
        return Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
    }

    static byte[] deflate(String xml) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
            deflaterOut.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** A certificate given as PEM or as bare base64. */
    static X509Certificate readCertificate(String certificate) throws GeneralSecurityException {
        String pem = certificate.trim();
        if (!pem.startsWith("-----BEGIN")) {
            pem = "-----BEGIN CERTIFICATE-----\n" + pem + "\n-----END CERTIFICATE-----";
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    static BasicX509Credential credential(String certificatePEM, String privateKeyPEM) throws SAMLWrapperException {
        try {
            BasicX509Credential credential = new BasicX509Credential();
            credential.setEntityCertificate(readCertificate(certificatePEM));
            credential.setPrivateKey(CertUtilImpl.readPrivateKey(privateKeyPEM));
            return credential;
        } catch (GeneralSecurityException | IOException e) {
            throw new SAMLWrapperException("Reading the certificate and private key failed: " + e.getMessage(), e);
        }
    }

    /** Signs the message with an enveloped signature (RSA-SHA256) that carries the certificate. */
    static void sign(SignableSAMLObject message, BasicX509Credential credential) throws SAMLWrapperException {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        try {
            KeyInfoHelper.addCertificate(keyInfo, credential.getEntityCertificate());
            signature.setKeyInfo(keyInfo);
            message.setSignature(signature);
            ((SAMLObjectContentReference) signature.getContentReferences().get(0))
                    .setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
            message.releaseChildrenDOM(true);
            message.releaseDOM();
            message.releaseParentDOM(true);
            marshall(message);
            Signer.signObject(signature);
        } catch (GeneralSecurityException | SignatureException e) {
            throw new SAMLWrapperException("Signing the SAML message failed: " + e.getMessage(), e);
        }
    }

    /** Whether the XML signature is well-formed for SAML and made with the key of one of the certificates. */
    static boolean verify(Signature signature, List<X509Certificate> certificates) {
        try {
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (ValidationException e) {
            logger.warn("Signature does not match the SAML signature profile: {}", e.getMessage());
            return false;
        }
        for (X509Certificate certificate : certificates) {
            BasicX509Credential credential = new BasicX509Credential();
            credential.setEntityCertificate(certificate);
            try {
                new SignatureValidator(credential).validate(signature);
                return true;
            } catch (ValidationException e) {
                logger.debug("Signature not valid with certificate {}", certificate.getSubjectX500Principal(), e);
            }
        }
        return false;
    }

    /**
     * Whether the query string of a Redirect binding message carries a signature (SigAlg, Signature) made with the key
     * of one of the certificates, over the parameters as they were sent.
     */
    static boolean verifyRedirectSignature(String rawQuery, String messageParameter, String relayStateParameter,
                                           List<X509Certificate> certificates) {
        Map<String, String> raw = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                raw.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String algorithm = JCA_ALGORITHMS.get(urlDecode(raw.get("SigAlg")));
        if (algorithm == null || raw.get("Signature") == null || raw.get(messageParameter) == null) {
            logger.warn("Redirect binding signature missing or with an unknown algorithm {}", raw.get("SigAlg"));
            return false;
        }
        String signed = messageParameter + "=" + raw.get(messageParameter)
                + (raw.containsKey(relayStateParameter) ? "&" + relayStateParameter + "=" + raw.get(relayStateParameter) : "")
                + "&SigAlg=" + raw.get("SigAlg");
        byte[] signatureValue = Base64.decode(urlDecode(raw.get("Signature")));
        for (X509Certificate certificate : certificates) {
            try {
                java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(signed.getBytes(StandardCharsets.UTF_8));
                if (verifier.verify(signatureValue)) {
                    return true;
                }
            } catch (GeneralSecurityException e) {
                logger.debug("Verifying the redirect signature with {} failed", certificate.getSubjectX500Principal(), e);
            }
        }
        return false;
    }

    /**
     * The URL that sends the message by the Redirect binding: deflated and base64 encoded, with RelayState and, if a
     * credential is given, SigAlg and Signature over them, then the further parameters.
     */
    static String redirectUrl(String endpoint, String messageParameter, String xml, String relayStateParameter,
                              String relayState, Map<String, String> parameters, BasicX509Credential credential)
        throws SAMLWrapperException {
        try {
            StringBuilder query = new StringBuilder(messageParameter).append('=')
                    .append(urlEncode(encodeBase64(deflate(xml))));
            if (relayState != null) {
                query.append('&').append(relayStateParameter).append('=').append(urlEncode(relayState));
            }
            if (credential != null) {
                query.append("&SigAlg=").append(urlEncode(SIGNATURE_ALGORITHM));
                java.security.Signature signer = java.security.Signature.getInstance(JCA_ALGORITHMS.get(SIGNATURE_ALGORITHM));
                PrivateKey privateKey = credential.getPrivateKey();
                signer.initSign(privateKey);
                signer.update(query.toString().getBytes(StandardCharsets.UTF_8));
                query.append("&Signature=").append(urlEncode(encodeBase64(signer.sign())));
            }
            parameters.forEach((name, value) -> query.append('&').append(urlEncode(name)).append('=').append(urlEncode(value)));
            return endpoint + (endpoint.contains("?") ? "&" : "?") + query;
        } catch (IOException | GeneralSecurityException e) {
            throw new SAMLWrapperException("Encoding the SAML message failed: " + e.getMessage(), e);
        }
    }

    /** The page that sends the message by the POST binding: a form that submits itself. */
    static String postForm(String endpoint, String messageParameter, String xml, String relayStateParameter,
                           String relayState, Map<String, String> parameters) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">")
                .append("<p>Please wait, we're redirecting you...</p><form method=\"POST\" action=\"")
                .append(Encode.forHtmlAttribute(endpoint)).append("\">");
        hiddenInput(html, messageParameter, encodeBase64(xml.getBytes(StandardCharsets.UTF_8)));
        if (relayState != null) {
            hiddenInput(html, relayStateParameter, relayState);
        }
        parameters.forEach((name, value) -> hiddenInput(html, name, value));
        return html.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>")
                .toString();
    }

    private static void hiddenInput(StringBuilder html, String name, String value) {
        html.append("<input type=\"hidden\" name=\"").append(Encode.forHtmlAttribute(name)).append("\" value=\"")
                .append(Encode.forHtmlAttribute(value)).append("\"/>");
    }

    /** The tracker's record of a message. */
    static SAMLMessageInformation information(SAMLMessageInformation.Direction direction, SAMLWrapper.Binding binding,
                                              SAMLObject message, String xml) {
        SAMLMessageInformation information = new SAMLMessageInformation();
        information.timestamp = System.currentTimeMillis();
        information.direction = direction;
        information.messageType = message.getElementQName().getLocalPart();
        information.binding = binding.name();
        information.xml = xml;
        Issuer issuer = null;
        if (message instanceof RequestAbstractType) {
            information.id = ((RequestAbstractType) message).getID();
            issuer = ((RequestAbstractType) message).getIssuer();
        } else if (message instanceof StatusResponseType) {
            information.id = ((StatusResponseType) message).getID();
            information.inResponseTo = ((StatusResponseType) message).getInResponseTo();
            issuer = ((StatusResponseType) message).getIssuer();
        }
        information.issuer = issuer == null ? null : issuer.getValue();
        return information;
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String urlDecode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
