package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.impl.TestIdp;

import host.StandInHost;
import host.common.HostPluginLicenseManager;
import host.common.HostUserStore;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.AuthnRequest;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pages and services the SSO flow sends users to, on the stand-in Jira host with the test IdP.
 */
class SsoPagesTest {

    private static final PluginLicense LICENCE = (PluginLicense) Proxy.newProxyInstance(SsoPagesTest.class.getClassLoader(),
            new Class<?>[] {PluginLicense.class}, (proxy, method, args) -> method.getName().equals("getError") ? Option.none() : false);

    private static StandInHost host;
    private static String base;
    private static RunningConfiguration configuration;

    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void startHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("standin.port", String.valueOf(socket.getLocalPort()));
        }
        host = new StandInHost("jira").start(Integer.getInteger("standin.port"));
        base = "http://localhost:" + host.getPort();
        host.getContext().getBean(HostUserStore.class).createUser("alice", "Alice", "alice@example.com", true);
        host.getContext().getBean(HostPluginLicenseManager.class).setLicense(LICENCE);

        configuration = host.getContext().getBean("pluginConfiguration", RunningConfiguration.class);
        ConfigurationData data = configuration.getConfigurationData();
        SamlIdpConfigurationData idp = new SamlIdpConfigurationData();
        idp.id = 1;
        idp.weight = 10;
        idp.name = "Test IdP";
        idp.idpId = TestIdp.ENTITY_ID;
        idp.redirectBindingURL = TestIdp.ENTITY_ID + "/sso";
        idp.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
        idp.certificates.add(TestIdp.certificatePEM());
        data.idpConfigurations.add(idp);
        data.redirectToSso = true;
        data.emailDomainsForIdpSelection.add(new EmailDomainIdpId("example\\.com", 1));
        assertTrue(configuration.update(data), () -> configuration.getValidationResult().toString());
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    @Test
    void logoutEndsTheSessionAndLandsOnTheLoggedOutPage() throws Exception {
        login("/plugins/servlet/samlsso");
        assertEquals("/plugins/servlet/samlsso/loggedin", location(get("/login.jsp")));

        String loggedOutPage = location(get("/plugins/servlet/samlsso/logout"));

        assertTrue(loggedOutPage.startsWith("/plugins/servlet/samlsso/loggedoutpage?t="), loggedOutPage);
        String page = get(loggedOutPage).body();
        assertTrue(page.contains("You are logged out now") && page.contains("href=\"/login.jsp?nosso\""), page);
        assertEquals("/plugins/servlet/samlsso", location(get("/login.jsp")), "the session has ended");
    }

    @Test
    void metadataNamesTheAcsUrlAndTheCertificateIsServed() throws Exception {
        HttpResponse<String> metadata = get("/plugins/servlet/samlsso/metadata?idp=1");

        Element acs = (Element) parse(metadata.body()).getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:metadata", "AssertionConsumerService").item(0);
        assertEquals(base + "/plugins/servlet/samlsso", acs.getAttribute("Location"));
        assertEquals(configuration.getCertificatePEM(), get("/plugins/servlet/samlsso/spcert").body());
    }

    @Test
    void theLoginPageIsSentToSsoUnlessNossoOrUnlicensed() throws Exception {
        assertEquals("/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FX-1", location(get("/login.jsp?os_destination=%2Fbrowse%2FX-1")));
        assertEquals(200, get("/login.jsp?nosso").statusCode(), "the host's own login page");
        assertEquals(400, get("/browse/X-1;x=1").statusCode(), "a path with parameters is refused, not sent to SSO");

        HostPluginLicenseManager licenseManager = host.getContext().getBean(HostPluginLicenseManager.class);
        licenseManager.setLicense(null);
        try {
            assertEquals(200, get("/login.jsp").statusCode());
        } finally {
            licenseManager.setLicense(LICENCE);
        }
    }

    @Test
    void idpByEmailAnswersTheIdpOfTheDomainAnd404ForAnUnknownOne() throws Exception {
        assertEquals("{\"idpId\":1}", get("/rest/samlsso-admin/1.0/idpByEmail/bob@example.com").body());
        assertEquals(404, get("/rest/samlsso-admin/1.0/idpByEmail/bob@example.org").statusCode());
    }

    @Test
    void webSudoConfirmsAnAdditionalAuthenticationAtTheIdp() throws Exception {
        login("/plugins/servlet/samlsso");
        HttpResponse<String> trigger = browser.send(HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/websudo"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"webSudoDestination\": \"/secure/admin/ViewApplicationProperties.jspa\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        String authenticationUrl = field(trigger.body(), "authenticationUrl");
        String afterAuthenticationUrl = field(trigger.body(), "afterAuthenticationUrl");
        assertEquals(401, get(afterAuthenticationUrl).statusCode(), "not confirmed yet");

        assertTrue(login(authenticationUrl).isForceAuthn());

        HttpResponse<String> webSudo = get(afterAuthenticationUrl);
        assertTrue(location(webSudo).endsWith("/secure/admin/ViewApplicationProperties.jspa"), location(webSudo));
        assertEquals("Has-Authentication", webSudo.headers().firstValue("X-Atlassian-WebSudo").orElse(null));
    }

    /** Follows the SP's AuthnRequest from the url to the test IdP and posts alice's signed answer to the SSO servlet. */
    private AuthnRequest login(String url) throws Exception {
        String samlRequest = location(get(url)).replaceAll(".*[?&]SAMLRequest=([^&]*).*", "$1");
        AuthnRequest request = (AuthnRequest) TestIdp.readRedirectRequest(URLDecoder.decode(samlRequest, StandardCharsets.UTF_8));
        String answer = TestIdp.response(base + "/plugins/servlet/samlsso", configuration.getEntityId(), request.getID(), "alice", Map.of());
        HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(base + "/plugins/servlet/samlsso"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(answer, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, response.statusCode(), response.body());
        return request;
    }

    private HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(matcher.find(), json);
        return matcher.group(1);
    }

    private static org.w3c.dom.Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
