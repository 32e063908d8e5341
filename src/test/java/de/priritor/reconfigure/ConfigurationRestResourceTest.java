package de.priritor.reconfigure;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MergeMetadataRESTResource;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.impl.TestIdp;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.reconfigure.regex.tester.RegexMatchTestData;
import de.priritor.reconfigure.regex.tester.RegexMatchTestRestResource;
import de.priritor.reconfigure.regex.tester.RegexMatchTestResult;
import de.priritor.reconfigure.rest.ConfigurationRestResource;
import de.priritor.reconfigure.rest.certificate.CertAndKeyPEM;
import de.priritor.reconfigure.rest.certificate.CertificateCheckResultTransferObject;
import de.priritor.reconfigure.rest.certificate.CreateCertificateRestResource;

import host.StandInHost;
import host.common.HostUserStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The configuration UI's back end as the stand-in Jira joins it: the REST resources of the samlsso-admin module
 * answer through the plugin's SamlSsoConfigurationService for ui path "admin".
 */
class ConfigurationRestResourceTest {

    private static final String ADMIN = "admin";
    private static final ObjectMapper json = new ObjectMapper();

    private static StandInHost host;
    private static ConfigurationRestResource<ConfigurationData> resource;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startHost() throws Exception {
        host = new StandInHost("jira").start(0);
        resource = host.getContext().getBean(ConfigurationRestResource.class);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** A request on a session where the Seraph stand-in has logged the user in and Jira's web sudo has started. */
    private static HttpServletRequest requestOf(String username) {
        Map<String, Object> attributes = new HashMap<>(Map.of(DefaultAuthenticator.LOGGED_IN_KEY, (Principal) () -> username));
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class},
                (p, method, args) -> method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : attributes.get(args[0]));
        HttpServletRequest request = proxy(HttpServletRequest.class, Map.of("getSession", new Object[]{null, session}));
        host.getContext().getBean(InternalWebSudoManager.class).startSession(request, null);
        return request;
    }

    /** Answers the named methods (with the given first argument, or any if null) with the value, others with null/false/0. */
    private static <T> T proxy(Class<T> type, Map<String, Object[]> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            Object[] answer = answers.get(method.getName());
            if (answer != null && (answer[0] == null || (args != null && answer[0].equals(args[0])))) {
                return answer[1];
            }
            Class<?> returnType = method.getReturnType();
            return returnType == boolean.class ? false : returnType == int.class || returnType == long.class ? 0 : null;
        }));
    }

    /** The running configuration as JSON, with one SAML IdP. */
    private static ObjectNode configWithIdp(String postBindingUrl) {
        ObjectNode config = json.valueToTree(host.getContext().getBean(ConfigurationService.class).getConfiguration(null, null, "admin"));
        ObjectNode idp = config.putArray("idpConfigurations").addObject();
        idp.put("protocolType", "SAML").put("id", 1).put("weight", 1).put("name", "Example IdP")
                .put("idpId", "https://idp.example.com").put("relayStateParameterName", "RelayState")
                .put("postBindingURL", postBindingUrl);
        return config;
    }

    @Test
    @SuppressWarnings("unchecked")
    void savesAValidConfigurationWithASamlIdpAndReadsItBack() throws Exception {
        HttpServletRequest request = requestOf(ADMIN);
        FrontendDTO<ConfigurationData> before = (FrontendDTO<ConfigurationData>) resource.getFrontendDTO(request, "admin").getEntity();
        assertTrue(before.getSelectionLists().containsKey("allIdpTypes"));

        Response saved = resource.save(configWithIdp("https://idp.example.com/sso").toString(), request, "admin");

        assertEquals(200, saved.getStatus(), () -> String.valueOf(saved.getEntity()));
        FrontendDTO<ConfigurationData> after = (FrontendDTO<ConfigurationData>) resource.getFrontendDTO(request, "admin").getEntity();
        SamlIdpConfigurationData idp = (SamlIdpConfigurationData) after.getConfig().idpConfigurations.get(0);
        assertEquals("https://idp.example.com/sso", idp.postBindingURL);
        assertTrue(after.getValidationResult().isValid(), String.valueOf(after.getValidationResult()));
    }

    @Test
    void refusesAnInvalidConfigurationWithItsValidationErrors() throws Exception {
        Response refused = resource.save(configWithIdp("ftp://idp.example.com/sso").toString(), requestOf(ADMIN), "admin");

        assertEquals(400, refused.getStatus());
        ValidationResult errors = ((ValidationResult) refused.getEntity()).simplifyToErrors();
        assertTrue(errors.getMap().containsKey("idpConfigurations[0].postBindingURL"), String.valueOf(errors));
    }

    @Test
    void theRestRequiresAnAdministratorLoggedInWithAPasswordAndWebSudo() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String base = "http://localhost:" + host.getPort();
        HttpRequest rest = HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/reconfigure/admin")).build();

        assertEquals(401, post(browser, base + "/login.jsp?nosso", "os_username=admin&os_password=wrong").statusCode());
        assertEquals(401, browser.send(rest, HttpResponse.BodyHandlers.ofString()).statusCode(), "a wrong password logs nobody in");
        assertEquals(302, post(browser, base + "/login.jsp?nosso", "os_username=admin&os_password=" + HostUserStore.ADMIN_PASSWORD).statusCode());
        HttpResponse<String> withoutWebSudo = browser.send(rest, HttpResponse.BodyHandlers.ofString());
        assertEquals(403, withoutWebSudo.statusCode());
        assertTrue(withoutWebSudo.body().contains("\"webSudoRequired\":true"), withoutWebSudo.body());

        assertEquals(302, post(browser, base + "/secure/admin/WebSudoAuthenticate.jspa", "os_password=" + HostUserStore.ADMIN_PASSWORD).statusCode());
        assertEquals(200, browser.send(rest, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private static HttpResponse<String> post(HttpClient browser, String url, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refusesUsersWhoAreNotSysadmins() throws Exception {
        host.getContext().getBean(HostUserStore.class).createUser("jdoe", "J. Doe", "jdoe@example.com", true);
        assertThrows(InsufficientUserPrivilegeException.class, () -> resource.getFrontendDTO(requestOf("jdoe"), "admin"));

        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + host.getPort() + "/rest/samlsso-admin/1.0/reconfigure/admin")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anonymous.statusCode(), anonymous.body());
    }

    @Test
    @SuppressWarnings("unchecked")
    void supportInformationContainsTheRequestedTracker() throws Exception {
        AuthenticationTracker tracker = host.getContext().getBean(AuthenticationTrackerRepository.class).create();

        Response answer = resource.getSupportInformation(requestOf(ADMIN), "admin", tracker.getTrackerId());

        List<AuthenticationTracker> trackers = (List<AuthenticationTracker>) ((Map<String, Object>) answer.getEntity()).get("authenticationTrackers");
        assertEquals(tracker.getTrackerId(), trackers.get(0).getTrackerId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsACertificateAndChecksIt() throws Exception {
        CreateCertificateRestResource<ConfigurationData> certificates = host.getContext().getBean(CreateCertificateRestResource.class);

        CertAndKeyPEM created = (CertAndKeyPEM) certificates.createCertAndKey(requestOf(ADMIN), "admin").getEntity();
        CertificateCheckResultTransferObject check = (CertificateCheckResultTransferObject)
                certificates.checkCertificate(created, requestOf(ADMIN), "admin").getEntity();

        assertTrue(check.valid, check.message);
        assertTrue(check.hasPrivateKey);
    }

    @Test
    @SuppressWarnings("unchecked")
    void regexTesterFindsTheMatchingRegex() throws Exception {
        RegexMatchTestRestResource<ConfigurationData> tester = host.getContext().getBean(RegexMatchTestRestResource.class);
        RegexMatchTestData data = new RegexMatchTestData();
        data.setInput("/rest/api/2/issue?x=1");
        data.setInputList(List.of("/secure/.*", "/rest/.*"));

        RegexMatchTestResult result = (RegexMatchTestResult) tester.check(data, requestOf(ADMIN), "admin").getEntity();

        assertTrue(result.matched, result.message);
        assertEquals(1, result.index);
    }

    @Test
    @SuppressWarnings("unchecked")
    void analyticsDataDescribeTheIdpsOnceTheAdministratorConsented() throws Exception {
        ObjectNode config = configWithIdp("https://idp.example.com/sso").put("analyticsConsentLevel", 1);
        assertEquals(200, resource.save(config.toString(), requestOf(ADMIN), "admin").getStatus());

        Map<String, Object> data = (Map<String, Object>) resource.getAnalyticsData(requestOf(ADMIN), "admin").getEntity();

        assertEquals("SAML", ((List<Map<String, Object>>) data.get("idps")).get(0).get("idptype"));
    }

    @Test
    void mergesTheIdpsOfCommonMetadataAndGeneratesTheirNames() throws Exception {
        MergeMetadataRESTResource merge = host.getContext().getBean(MergeMetadataRESTResource.class);
        try (MockWebServer server = new MockWebServer()) {
            String metadata = "<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">"
                    + TestIdp.metadata("https://idp-a.test") + TestIdp.metadata("https://idp-b.test") + "</md:EntitiesDescriptor>";
            server.enqueue(new MockResponse().setBody(metadata));
            server.enqueue(new MockResponse().setBody(metadata));
            String url = server.url("/metadata").toString();

            JsonNode merged = json.readTree((String) merge.readMetadataFromURL("{\"metadataURL\": \"" + url
                    + "\", \"idpsToSkip\": [\"https://idp-b.test\"]}", requestOf(ADMIN)).getEntity());
            JsonNode names = json.readTree((String) merge.generateIdPNames("{\"metadataURL\": \"" + url
                    + "\", \"generateNamesGroovy\": \"'IdP at ' + md.idpId\"}", requestOf(ADMIN)).getEntity());

            assertEquals("[\"https://idp-a.test\"]", merged.get("addedIds").toString(), merged::toString);
            assertEquals("[\"IdP at https://idp-a.test\",\"IdP at https://idp-b.test\"]", names.toString());
        }
    }
}
