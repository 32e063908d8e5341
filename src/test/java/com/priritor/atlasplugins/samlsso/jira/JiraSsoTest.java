package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.security.login.LoginStoreImpl;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.impl.TestIdp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import host.StandInHost;
import host.common.HostPluginLicenseManager;
import host.common.HostUser;
import host.common.HostUserStore;
import host.jira.HostLoginStore;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.RequestAbstractType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SSO flows of Jira, through the plugin's servlets and filters as the stand-in Jira host serves them. */
class JiraSsoTest {

    private static StandInHost host;
    private static String base;
    private HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void startJira() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("standin.port", String.valueOf(port));
        host = new StandInHost("jira").start(port);
        base = "http://localhost:" + port;
    }

    @AfterAll
    static void stopJira() {
        host.stop();
    }

    @BeforeEach
    void licenseAndConfigure() {
        bean(HostPluginLicenseManager.class).setLicense((PluginLicense) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PluginLicense.class}, (proxy, method, args) -> method.getReturnType() == Option.class ? Option.none()
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        configure(idp -> { });
    }

    private static <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    /** One SAML IdP (the test IdP) that creates and updates users from the attributes email, name and groups, and does not reactivate them. */
    private static void configure(Consumer<SamlIdpConfigurationData> change) {
        RunningConfiguration running = bean(RunningConfiguration.class);
        SamlIdpConfigurationData idp = new SamlIdpConfigurationData();
        idp.id = 1;
        idp.weight = 10;
        idp.name = "Test IdP";
        idp.protocolType = ProtocolType.SAML;
        idp.idpId = TestIdp.ENTITY_ID;
        idp.redirectBindingURL = TestIdp.ENTITY_ID + "/sso";
        idp.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
        idp.certificates.add(TestIdp.certificatePEM());
        idp.attributeTransformations = List.of(AttributeTransformationConfig.create("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME"),
                AttributeTransformationConfig.create("email", Target.Type.SYSTEM, "ATTR_EMAIL"),
                AttributeTransformationConfig.create("name", Target.Type.SYSTEM, "ATTR_FULLNAME"),
                AttributeTransformationConfig.create("groups", Target.Type.SYSTEM, "ATTR_GROUPS"));
        idp.userUpdateMethod = CommonIdpConfigurationData.UserUpdateMethod.SAML;
        idp.enableUserReactivation = false;
        idp.enableUserCreation = true;
        idp.updateExisting = true;
        idp.addNonExistingGroups = true;
        idp.removeFromGroups = true;
        change.accept(idp);
        ConfigurationData data = new ConfigurationData(running.getConfigurationData());
        data.idpConfigurations = new ArrayList<>(List.of(idp));
        data.redirectServiceDeskPortals = ConfigurationData.RedirectServiceDeskPortals.ALL;
        assertTrue(running.update(data), () -> running.getValidationResult().toString());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return browser.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, String> query(String location) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : URI.create(location).getRawQuery().split("&")) {
            parameters.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response::body);
        return response.headers().firstValue("Location").orElseThrow();
    }

    /** SP-initiated login: the SSO servlet sends the browser to the IdP, whose signed Response is posted to the ACS. */
    private HttpResponse<String> login(String page, String nameId, Map<String, List<String>> attributes) throws Exception {
        String toIdp = location(get("/plugins/servlet/samlsso?redirectTo=" + URLEncoder.encode(page, StandardCharsets.UTF_8)));
        assertTrue(toIdp.startsWith(TestIdp.ENTITY_ID + "/sso?"), toIdp);
        Map<String, String> request = query(toIdp);
        String requestId = TestIdp.readRedirectRequest(request.get("SAMLRequest")).getID();
        SamlSsoService sp = bean(SamlSsoService.class);
        String response = TestIdp.response(sp.getCanonicalBaseUrl() + "/plugins/servlet/samlsso", bean(RunningConfiguration.class).getEntityId(),
                requestId, nameId, attributes);
        return post("/plugins/servlet/samlsso", Map.of("SAMLResponse", response, "RelayState", request.get("RelayState")));
    }

    @Test
    void samlLoginCreatesTheJiraUserWithItsGroupsAndASecondLoginUpdatesIt() throws Exception {
        HttpResponse<String> loggedIn = login("/browse/SSO-1", "alice", Map.of("email", List.of("alice@example.com"),
                "name", List.of("Alice"), "groups", List.of("jira-software-users", "team-a")));

        // a user that was just created or changed is logged in through a one-time token, then sent to the page
        String toToken = location(loggedIn);
        assertTrue(toToken.contains("/plugins/servlet/samlsso?ssoservlettoken="), toToken);
        assertTrue(location(get(toToken)).endsWith("/browse/SSO-1"));
        HostUserStore users = bean(HostUserStore.class);
        HostUser alice = users.findUser("alice");
        assertEquals(HostUserStore.INTERNAL_DIRECTORY_ID, alice.getDirectoryId());
        assertEquals("alice@example.com", alice.getEmailAddress());
        assertEquals(List.of("jira-software-users", "team-a"), users.getGroupNames("alice"));
        assertEquals(1L, ((HostLoginStore) bean(LoginStoreImpl.class)).getLoginInfo("alice").getLoginCount());
        // the session is Jira's: a logged-in user asking for SSO is not sent to the IdP again
        assertTrue(!location(get("/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FSSO-2")).startsWith(TestIdp.ENTITY_ID));

        // the second login, in a new browser session, changes the user: the token login sends the dashboard to /default.jsp
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        Map<String, List<String>> changed = Map.of("email", List.of("alice@corp.example.com"), "name", List.of("Alice A."),
                "groups", List.of("jira-software-users", "team-b"));
        assertTrue(location(get(location(login("/secure/Dashboard.jspa", "alice", changed)))).endsWith("/default.jsp"));
        assertEquals("alice@corp.example.com", users.findUser("alice").getEmailAddress());
        assertEquals(List.of("jira-software-users", "team-b"), users.getGroupNames("alice"));

        // an unchanged user asking for the dashboard is sent there through redirectToDashboard
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String toDashboard = location(login("/secure/Dashboard.jspa", "alice", changed));
        assertTrue(toDashboard.endsWith("/plugins/servlet/samlsso/redirectToDashboard"), toDashboard);
        assertTrue(location(get(toDashboard)).endsWith("/secure/Dashboard.jspa"));
        assertEquals(3L, ((HostLoginStore) bean(LoginStoreImpl.class)).getLoginInfo("alice").getLoginCount());
    }

    @Test
    void logoutEndsTheJiraSessionAndTheIdpSessionBySingleLogout() throws Exception {
        configure(idp -> {
            idp.selectedLogoutBinding = SamlIdpConfigurationData.LogoutBinding.REDIRECT;
            idp.redirectBindingLogoutURL = TestIdp.ENTITY_ID + "/slo";
        });
        get(location(login("/browse/SSO-1", "carol", Map.of("email", List.of("carol@example.com"), "name", List.of("Carol")))));

        String toIdp = location(get("/plugins/servlet/samlsso/logout"));
        assertTrue(toIdp.startsWith(TestIdp.ENTITY_ID + "/slo?"), toIdp);
        RequestAbstractType logoutRequest = TestIdp.readRedirectRequest(query(toIdp).get("SAMLRequest"));
        assertEquals("carol", ((LogoutRequest) logoutRequest).getNameID().getValue());
        String loggedOut = location(post("/plugins/servlet/samlsso", Map.of("SAMLResponse",
                TestIdp.logoutResponse(logoutRequest.getDestination(), logoutRequest.getID()), "RelayState", query(toIdp).get("RelayState"))));
        assertTrue(loggedOut.contains("/plugins/servlet/samlsso/loggedoutpage"), loggedOut);
        assertTrue(location(get("/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FSSO-1")).startsWith(TestIdp.ENTITY_ID + "/sso?"));
    }

    @Test
    void webSudoIsGrantedAfterAnAdditionalSamlAuthentication() throws Exception {
        get(location(login("/browse/SSO-1", "dave", Map.of("email", List.of("dave@example.com"), "name", List.of("Dave")))));

        String answer = browser.send(HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/websudo"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"webSudoDestination\": \"/secure/admin/ViewApplicationProperties.jspa\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        JsonNode webSudo = new ObjectMapper().readTree(answer);
        assertTrue(webSudo.get("enabled").asBoolean(), answer);
        String toIdp = location(get(webSudo.get("authenticationUrl").asText()));
        Map<String, String> request = query(toIdp);
        String response = TestIdp.response(bean(SamlSsoService.class).getCanonicalBaseUrl() + "/plugins/servlet/samlsso",
                bean(RunningConfiguration.class).getEntityId(), TestIdp.readRedirectRequest(request.get("SAMLRequest")).getID(), "dave", Map.of());
        location(post("/plugins/servlet/samlsso", Map.of("SAMLResponse", response, "RelayState", request.get("RelayState"))));

        // the page then goes on to the web sudo servlet, which starts Jira's web sudo session
        HttpResponse<String> granted = get(webSudo.get("afterAuthenticationUrl").asText());
        assertTrue(location(granted).endsWith("/secure/admin/ViewApplicationProperties.jspa"));
        assertEquals("Has-Authentication", granted.headers().firstValue("X-Atlassian-WebSudo").orElse(null));
    }

    @Test
    void anUnknownUserIsRefusedWhenUserCreationIsDisabledAndADisabledJiraUserCannotLogIn() throws Exception {
        configure(idp -> idp.enableUserCreation = false);
        HttpResponse<String> unknown = login("/browse/SSO-1", "mallory", Map.of());
        assertTrue(unknown.body().contains("mallory"), unknown.body());
        assertNull(bean(HostUserStore.class).findUser("mallory"));

        bean(HostUserStore.class).createUser("bob", "Bob", "bob@example.com", false);
        HttpResponse<String> disabled = login("/browse/SSO-1", "bob", Map.of());
        assertTrue(disabled.body().contains("Authenticating user bob failed"), disabled.body());
        assertNull(((HostLoginStore) bean(LoginStoreImpl.class)).getLoginInfo("bob").getLoginCount());
    }

    @Test
    void withoutLicenceTheSsoServletAnswersTheLicenceErrorPage() throws Exception {
        bean(HostPluginLicenseManager.class).setLicense(null);
        HttpResponse<String> page = get("/plugins/servlet/samlsso?redirectTo=%2F");
        assertTrue(page.body().toLowerCase().contains("licen"), page.body());
    }

    @Test
    void aServiceDeskPortalLoginIsSentToSso() throws Exception {
        String toSso = location(get("/servicedesk/customer/portal/1/user/login?destination=portal%2F1"));
        assertTrue(toSso.contains("/plugins/servlet/samlsso?redirectTo="), toSso);
        assertTrue(URLDecoder.decode(toSso, StandardCharsets.UTF_8).endsWith("/servicedesk/customer/portal/1"), toSso);
    }
}
