package com.priritor.samlwrapper.impl;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataIntoConfigurationMerger;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.cert.impl.CertUtilImpl;

import groovy.lang.Binding;
import groovy.lang.Script;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SAML engine as the plugin uses it, against a test IdP whose messages the tests build and sign. */
class SAMLWrapperImplTest {

    private static final String SP = "https://sp.test";
    private static final String ACS = SP + "/plugins/servlet/samlsso";
    private static final String IDP = "https://idp.test";
    private static CertificateAndKey idpKey;
    private static CertificateAndKey spKey;

    private final Map<String, AuthenticationTracker> trackers = new HashMap<>();
    private final Map<String, Object> session = new HashMap<>();
    private final Map<String, String> sent = new HashMap<>();
    private final SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
    private LoginInformation loggedIn;

    @BeforeAll
    static void createKeys() throws Exception {
        idpKey = new CertUtilImpl().createCertificate("cn=Test IdP");
        spKey = new CertUtilImpl().createCertificate("cn=Test SP");
    }

    @BeforeEach
    void configure() throws Exception {
        SamlIdpConfigurationData idpData = new SamlIdpConfigurationData();
        idpData.id = 1;
        idpData.idpId = IDP;
        idpData.attributeTransformations = List.of();
        idpData.redirectBindingURL = IDP + "/sso";
        idpData.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
        idpData.certificates.add(idpKey.getCertificatePEM());
        Map<String, Object> settings = Map.of("getEntityId", SP, "getPostBindingURL", ACS,
                "getSamlIdPConfigurations", List.of(new SamlRunningIdPConfiguration(idpData, "jira", null)),
                "getCertificatePEM", spKey.getCertificatePEM(), "getPrivateKeyPEM", spKey.getPrivateKeyPEM(),
                "getWantAssertionsSigned", SAMLWrapperConfiguration.TrueFalseNone.TRUE, "getClockSkew", 60,
                "isEnforceResponseValidityDates", true, "isEnforceResponseIDUniqueness", true,
                "isValidateSamlMessageXml", true);
        wrapper.configure(fake(SAMLWrapperConfiguration.class, (name, args) -> settings.get(name)),
                fake(SAMLAuthenticationTrackerRepository.class, (name, args) -> {
                    switch (name) {
                        case "create":
                            AuthenticationTracker tracker = new AuthenticationTrackerImpl("T" + trackers.size());
                            trackers.put(tracker.getTrackerId(), tracker);
                            return tracker;
                        case "getBySamlRequestId":
                            return trackers.values().stream().filter(t -> args[0].equals(t.getSamlRequestId())).findFirst().orElse(null);
                        case "get":
                            return trackers.get(args[0]);
                        default:
                            return name.equals("has") ? trackers.containsKey(args[0]) : null;
                    }
                }));
    }

    @Test
    void loginRedirectsWithSignedDeflatedAuthnRequestToTheIdp() throws Exception {
        AuthenticationTracker tracker = newTracker();

        wrapper.initiateLogin(request("GET", Map.of()), response(), IDP, "/browse/X-1", Map.of(), ACS, tracker, null, null);

        String location = sent.get("redirect");
        assertTrue(location.startsWith(IDP + "/sso?SAMLRequest="), location);
        String query = location.substring(location.indexOf('?') + 1);
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            parameters.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        AuthnRequest authnRequest = (AuthnRequest) SamlMessages.parse(SamlMessages.decode(parameters.get("SAMLRequest"), true));
        assertEquals(tracker.getSamlRequestId(), authnRequest.getID());
        assertEquals(IDP + "/sso", authnRequest.getDestination());
        assertEquals(SP, authnRequest.getIssuer().getValue());
        assertEquals(ACS, authnRequest.getAssertionConsumerServiceURL());
        assertEquals(tracker.getTrackerId(), parameters.get("RelayState"));
        assertTrue(SamlMessages.verifyRedirectSignature(query, "SAMLRequest", "RelayState",
                List.of(SamlMessages.readCertificate(spKey.getCertificatePEM()))));
        assertEquals(SAMLAuthenticationTracker.SamlStatus.SENT_REQUEST, tracker.getSamlStatus());
    }

    @Test
    void signedResponseToTheRequestLogsInWithNameIdAndAttributes() throws Exception {
        AuthenticationTracker tracker = newTracker();
        wrapper.initiateLogin(request("GET", Map.of()), response(), IDP, "/browse/X-1", Map.of(), ACS, tracker, null, null);

        assertTrue(post(idpResponse(tracker.getSamlRequestId(), SP, 5, "alice")));

        assertEquals("alice", loggedIn.getNameId());
        assertEquals(IDP, loggedIn.getIdp());
        assertEquals(List.of("alice@example.com"), loggedIn.getAttributeValues("email"));
        assertEquals(IDP, session.get("identityProvider"));
        assertEquals(tracker.getTrackerId(), session.get("tracker"));
        assertEquals(SAMLAuthenticationTracker.SamlStatus.PROCESSED_RESPONSE, tracker.getSamlStatus());
        assertFalse(wrapper.handleSAMLMessage(request("GET", Map.of()), response(), loginHandler(), null, "node"));
    }

    @Test
    void badSignatureWrongAudienceExpiredAssertionAndReplayAreRefused() throws Exception {
        assertRefused(idpResponse(null, SP, 5, "alice").replace(">alice<", ">mallory<"), "signature of the Assertion is not valid");
        assertRefused(idpResponse(null, "https://other.test", 5, "alice"), "audience");
        assertRefused(idpResponse(null, SP, -5, "alice"), "expired");
        String response = idpResponse(null, SP, 5, "alice");
        post(response);
        assertRefused(response, "has already been used");
    }

    @Test
    void spMetadataNamesAcsCertificateAndSignedAssertions() throws Exception {
        EntityDescriptor metadata = (EntityDescriptor) SamlMessages.parse(wrapper.createMetadata(ACS, SP, 1));

        SPSSODescriptor sp = metadata.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
        assertEquals(SP, metadata.getEntityID());
        assertEquals(ACS, sp.getDefaultAssertionConsumerService().getLocation());
        assertTrue(sp.getWantAssertionsSigned());
        assertEquals(SamlMessages.readCertificate(spKey.getCertificatePEM()), SamlMessages.readCertificate(
                sp.getKeyDescriptors().get(0).getKeyInfo().getX509Datas().get(0).getX509Certificates().get(0).getValue()));
    }

    @Test
    void idpMetadataIsReadFromUrlSkippingListedIdps() throws Exception {
        String metadata = "<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">"
                + TestIdp.metadata(IDP) + TestIdp.metadata("https://skipped.test") + "</md:EntitiesDescriptor>";
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(metadata));

            Collection<IdPMetadata> idps = wrapper.readMultipleIdPMetadata(server.url("/metadata").toString(), false, null,
                    List.of("https://skipped.test"));

            assertEquals(1, idps.size());
            IdPMetadata idp = idps.iterator().next();
            assertEquals(IDP, idp.getIdpId());
            assertEquals(IDP + "/sso", idp.getRedirectBindingURL());
            assertEquals(SamlMessages.readCertificate(TestIdp.certificatePEM()), SamlMessages.readCertificate(idp.getCertificates().get(0)));
            Script nameScript = MetadataIntoConfigurationMerger.createGenerateNameForIdpScript(new ConfigurationData().idpNameFromMetadataExpression);
            nameScript.setBinding(new Binding(Map.of("md", idp, "id", 1)));
            assertEquals("Test IdP", nameScript.run());
        }
    }

    /** A Response of the test IdP with an assertion signed by its key, valid for the given minutes from now. */
    private static String idpResponse(String inResponseTo, String audience, int validMinutes, String nameId) throws Exception {
        DateTime now = new DateTime();
        String until = now.plusMinutes(validMinutes).toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"r" + SamlMessages.createID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + ACS + "\""
                + (inResponseTo == null ? "" : " InResponseTo=\"" + inResponseTo + "\"") + ">"
                + "<saml:Issuer>" + IDP + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"a" + SamlMessages.createID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + IDP + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + nameId + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData NotOnOrAfter=\"" + until + "\" Recipient=\"" + ACS + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minusMinutes(10) + "\" NotOnOrAfter=\"" + until + "\"><saml:AudienceRestriction><saml:Audience>"
                + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"s1\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "<saml:AttributeStatement><saml:Attribute Name=\"email\"><saml:AttributeValue>alice@example.com</saml:AttributeValue>"
                + "</saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
        Response response = (Response) SamlMessages.parse(xml);
        Assertion assertion = response.getAssertions().get(0);
        SamlMessages.sign(assertion, SamlMessages.credential(idpKey.getCertificatePEM(), idpKey.getPrivateKeyPEM()));
        return SamlMessages.toXml(response);
    }

    private void assertRefused(String responseXml, String reason) {
        loggedIn = null;
        SAMLWrapperException e = assertThrows(SAMLWrapperException.class, () -> post(responseXml));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
        assertNull(loggedIn);
    }

    private boolean post(String responseXml) throws Exception {
        String encoded = SamlMessages.encodeBase64(responseXml.getBytes(StandardCharsets.UTF_8));
        return wrapper.handleSAMLMessage(request("POST", Map.of("SAMLResponse", encoded)), response(), loginHandler(), null, "node");
    }

    private AuthenticationTracker newTracker() {
        AuthenticationTracker tracker = new AuthenticationTrackerImpl("T" + trackers.size());
        trackers.put(tracker.getTrackerId(), tracker);
        return tracker;
    }

    private LoginHandler loginHandler() {
        return fake(LoginHandler.class, (name, args) -> {
            loggedIn = (LoginInformation) args[2];
            return null;
        });
    }

    private HttpServletRequest request(String method, Map<String, String> parameters) {
        HttpSession httpSession = fake(HttpSession.class, (name, args) -> name.equals("getAttribute") ? session.get(args[0])
                : name.equals("setAttribute") ? session.put((String) args[0], args[1]) : null);
        return fake(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getMethod":
                    return method;
                case "getParameter":
                    return parameters.get(args[0]);
                case "getRequestURL":
                    return new StringBuffer(ACS);
                default:
                    return name.equals("getSession") ? httpSession : null;
            }
        });
    }

    private HttpServletResponse response() {
        return fake(HttpServletResponse.class, (name, args) -> name.equals("sendRedirect") ? sent.put("redirect", (String) args[0])
                : name.equals("getWriter") ? new PrintWriter(new StringWriter()) : null);
    }

    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object value = answer.answer(method.getName(), args);
            Class<?> returnType = method.getReturnType();
            return value != null || !returnType.isPrimitive() || returnType == void.class ? value
                    : returnType == boolean.class ? Boolean.FALSE : 0;
        });
    }
}
