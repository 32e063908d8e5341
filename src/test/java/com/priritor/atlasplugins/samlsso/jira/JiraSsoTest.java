package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.security.login.LoginStoreImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.reload.ReloadMetadataJobRunner;
import com.priritor.atlasplugins.samlsso.responseidstore.ActiveObjectsResponseIdStore;
import com.priritor.atlasplugins.samlsso.responseidstore.AoResponseId;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.activeobjects.AoAuthenticationTracker;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.impl.TestIdp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import host.StandInHost;
import host.common.HostActiveObjects;
import host.common.HostMailQueue;
import host.common.HostPluginLicenseManager;
import host.common.HostUser;
import host.common.HostUserStore;
import host.jira.HostLoginStore;
import host.jira.HostServiceDesk;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.RequestAbstractType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SSO flows and background jobs of Jira, through the plugin's servlets, filters and components as the stand-in Jira host runs them. */
class JiraSsoTest {

    private static StandInHost host;
    private static String base;
    private static ConfigurationData initialConfiguration;
    private HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void startJira() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = new StandInHost("jira").start(port);
        base = "http://localhost:" + port;
        initialConfiguration = bean(RunningConfiguration.class).getConfigurationData();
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

    private static void configure(Consumer<SamlIdpConfigurationData> change) {
        configure(change, data -> { });
    }

    /**
     * The configuration of the start with one SAML IdP (the test IdP) that creates and updates users from the attributes
     * email, name and groups, and does not reactivate them; then the changes given.
     */
    private static void configure(Consumer<SamlIdpConfigurationData> change, Consumer<ConfigurationData> dataChange) {
        RunningConfiguration running = bean(RunningConfiguration.class);
        SamlIdpConfigurationData idp = samlIdp(1, "Test IdP", TestIdp.ENTITY_ID);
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
        ConfigurationData data = new ConfigurationData(initialConfiguration);
        data.idpConfigurations = new ArrayList<>(List.of(idp));
        data.redirectServiceDeskPortals = ConfigurationData.RedirectServiceDeskPortals.ALL;
        dataChange.accept(data);
        assertTrue(running.update(data), () -> running.getValidationResult().toString());
    }

    /** A SAML IdP that signs with the test IdP's key and takes logins at entityId/sso by the Redirect binding. */
    private static SamlIdpConfigurationData samlIdp(int id, String name, String entityId) {
        SamlIdpConfigurationData idp = new SamlIdpConfigurationData();
        idp.id = id;
        idp.weight = 10 * id;
        idp.name = name;
        idp.protocolType = ProtocolType.SAML;
        idp.idpId = entityId;
        idp.redirectBindingURL = entityId + "/sso";
        idp.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
        idp.certificates.add(TestIdp.certificatePEM());
        return idp;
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

    /** The page's call for web sudo on the logged-in session: the plugin's answer names where to authenticate again. */
    private JsonNode requestWebSudo() throws Exception {
        return new ObjectMapper().readTree(browser.send(HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/websudo"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"webSudoDestination\": \"/secure/admin/ViewApplicationProperties.jspa\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Follows the additional authentication to the test IdP and posts its answer for the NameID to the ACS. */
    private HttpResponse<String> answerAdditionalAuthentication(JsonNode webSudo, String nameId) throws Exception {
        Map<String, String> request = query(location(get(webSudo.get("authenticationUrl").asText())));
        String response = TestIdp.response(bean(SamlSsoService.class).getCanonicalBaseUrl() + "/plugins/servlet/samlsso",
                bean(RunningConfiguration.class).getEntityId(), TestIdp.readRedirectRequest(request.get("SAMLRequest")).getID(), nameId, Map.of());
        return post("/plugins/servlet/samlsso", Map.of("SAMLResponse", response, "RelayState", request.get("RelayState")));
    }

    @Test
    void webSudoIsGrantedAfterAnAdditionalSamlAuthentication() throws Exception {
        get(location(login("/browse/SSO-1", "admin", Map.of("email", List.of("admin@example.com"), "name", List.of("Admin")))));
        assertEquals(403, get("/rest/samlsso-admin/1.0/reconfigure/admin").statusCode());

        JsonNode webSudo = requestWebSudo();
        assertTrue(webSudo.get("enabled").asBoolean(), webSudo::toString);
        location(answerAdditionalAuthentication(webSudo, "admin"));

        // the page then goes on to the web sudo servlet, which starts Jira's web sudo session
        HttpResponse<String> granted = get(webSudo.get("afterAuthenticationUrl").asText());
        assertTrue(location(granted).endsWith("/secure/admin/ViewApplicationProperties.jspa"));
        assertEquals("Has-Authentication", granted.headers().firstValue("X-Atlassian-WebSudo").orElse(null));
        assertEquals(200, get("/rest/samlsso-admin/1.0/reconfigure/admin").statusCode());
    }

    @Test
    void anAdditionalAuthenticationAnsweredByAnotherUserIsRefusedAndLeavesTheSessionItsOwnUser() throws Exception {
        configure(idp -> {
            idp.selectedLogoutBinding = SamlIdpConfigurationData.LogoutBinding.REDIRECT;
            idp.redirectBindingLogoutURL = TestIdp.ENTITY_ID + "/slo";
        });
        get(location(login("/browse/SSO-1", "gus", Map.of("email", List.of("gus@example.com"), "name", List.of("Gus")))));

        HttpResponse<String> refused = answerAdditionalAuthentication(requestWebSudo(), "ben");
        assertTrue(refused.body().contains("requested for gus, but ben authenticated"), refused.body());

        String toIdp = location(get("/plugins/servlet/samlsso/logout"));
        assertEquals("gus", ((LogoutRequest) TestIdp.readRedirectRequest(query(toIdp).get("SAMLRequest"))).getNameID().getValue());
    }

    @Test
    void aServiceDeskCustomerJoinsItsOrganizationsAndADepartmentBecomesAJiraUserProperty() throws Exception {
        Consumer<SamlIdpConfigurationData> organizationsAndDepartment = idp -> {
            idp.organizationsForNewSdCustomers = new ArrayList<>(List.of("Acme Customers"));
            idp.attributeTransformations = new ArrayList<>(idp.attributeTransformations);
            idp.attributeTransformations.add(AttributeTransformationConfig.create("company", Target.Type.SYSTEM, "JIRA.ATTR_ORGANIZATIONS"));
            idp.attributeTransformations.add(AttributeTransformationConfig.create("department", Target.Type.SYSTEM, "JIRA.PROP.department"));
        };
        configure(organizationsAndDepartment);
        Map<String, List<String>> cora = Map.of("email", List.of("cora@example.com"), "name", List.of("Cora"),
                "company", List.of("Globex"), "department", List.of("Purchasing"));
        String toToken = location(login("/servicedesk/customer/portal/1", "cora", cora));
        String trackerId = query(toToken).get("ssoservlettoken").substring(0, 15);
        assertEquals(List.of(), bean(HostServiceDesk.class).getOrganizationNames("cora"), "unknown organizations are not created");
        assertTrue(bean(AuthenticationTrackerRepository.class).get(trackerId, false).getUpdateFromSAMLResult().getMessages().orElseThrow()
                .contains("Could not find organization Globex"));
        ApplicationUser coraInJira = bean(UserManager.class).getUserByName("cora");
        assertEquals("Purchasing", bean(UserPropertyManager.class).getPropertySet(coraInJira).getString("jira.meta.department"));

        configure(organizationsAndDepartment.andThen(idp -> idp.addNonExistingOrganizations = true));
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        login("/servicedesk/customer/portal/1", "cora", Map.of("email", List.of("cora@example.com"), "name", List.of("Cora"),
                "company", List.of("Globex"), "department", List.of("Sales")));
        assertEquals(List.of("Globex", "Acme Customers"), bean(HostServiceDesk.class).getOrganizationNames("cora"));
        assertEquals("Sales", bean(UserPropertyManager.class).getPropertySet(coraInJira).getString("jira.meta.department"));

        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        login("/browse/SSO-1", "nora", Map.of("email", List.of("nora@example.com"), "name", List.of("Nora"), "company", List.of("Globex")));
        assertEquals(List.of(), bean(HostServiceDesk.class).getOrganizationNames("nora"), "a user who is no customer joins no organization");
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
    void aUserMarkedBySamlLoginsOfAnOlderVersionIsMigratedAndUpdated() throws Exception {
        configure(idp -> idp.updateExisting = false);
        HostUserStore users = bean(HostUserStore.class);
        users.createUser("frank", "Frank", "frank@old.example.com", true);
        users.setAttribute("frank", "createdFromSAMLSingleSignOn", "true");

        get(location(login("/browse/SSO-1", "frank", Map.of("email", List.of("frank@example.com"), "name", List.of("Frank")))));

        assertEquals("frank@example.com", users.findUser("frank").getEmailAddress());
        assertEquals("true", users.getAttribute("frank", "CREATED_BY_SAML"));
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

    @Test
    void aServiceDeskPortalLogoutEndsTheIdpSessionBySingleLogout() throws Exception {
        configure(idp -> {
            idp.selectedLogoutBinding = SamlIdpConfigurationData.LogoutBinding.REDIRECT;
            idp.redirectBindingLogoutURL = TestIdp.ENTITY_ID + "/slo";
        });
        get(location(login("/servicedesk/customer/portal/1", "erin", Map.of("email", List.of("erin@example.com"), "name", List.of("Erin")))));
        // the portal's logout has ended the Jira session; the portal's SSO cookie is left
        CookieManager afterPortalLogout = new CookieManager();
        ((CookieManager) browser.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals("JiraSDSamlssoLoginV2")).forEach(cookie -> afterPortalLogout.getCookieStore().add(URI.create(base), cookie));
        browser = HttpClient.newBuilder().cookieHandler(afterPortalLogout).build();

        String toIdp = location(get("/servicedesk/customer/portal/1?logout=true"));
        assertTrue(toIdp.startsWith(TestIdp.ENTITY_ID + "/slo?"), toIdp);
        assertEquals("erin", ((LogoutRequest) TestIdp.readRedirectRequest(query(toIdp).get("SAMLRequest"))).getNameID().getValue());
    }

    @Test
    void theSelectionPageOffersTheIdpsAndRemembersTheChosenOneInACookie() throws Exception {
        configure(idp -> { }, data -> {
            data.idpConfigurations.add(samlIdp(2, "Partner IdP", "https://partner.test"));
            data.idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.SELECTIONPAGE;
        });
        String page = get("/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FSSO-1").body();
        assertTrue(page.contains(">Test IdP</a>"), page);
        Matcher partner = Pattern.compile("href=\"([^\"]+)\">Partner IdP</a>").matcher(page);
        assertTrue(partner.find(), page);

        assertTrue(location(get(partner.group(1))).startsWith("https://partner.test/sso?SAMLRequest="));
        String again = get("/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FSSO-1").body();
        assertTrue(again.contains("to use Partner IdP"), again);
    }

    @Test
    void theIdpByEmailPageGivesItsScriptTheDomainCheckAndTheSsoUrlOfTheFoundIdp() throws Exception {
        configure(idp -> { }, data -> data.idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.EMAIL);
        String page = get("/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FSSO-1").body();
        assertTrue(page.contains("var emailDomains = {\"__emailDomainCheck\":\"/rest/samlsso-admin/1.0/idpByEmail/\"}"), page);
        Matcher ssoUrl = Pattern.compile("var ssoURL = \"([^\"]+)\"").matcher(page);
        assertTrue(ssoUrl.find(), page);

        // the page's script puts the id that idpByEmail answers for the address in place of IDPID
        assertTrue(location(get(ssoUrl.group(1).replace("IDPID", "1"))).startsWith(TestIdp.ENTITY_ID + "/sso?SAMLRequest="));
    }

    @Test
    void aRequestHeaderCanSendTheUserToThePasswordLoginPage() throws Exception {
        configure(idp -> { }, data -> {
            data.requestHeadersForIdpSelection.add(new HeaderValueIdpId("X-Service-Account", "yes", -1));
            data.sendEmailAddressToLoginPage = true;
        });
        String toLogin = location(browser.send(HttpRequest.newBuilder(URI.create(base
                + "/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FSSO-1&loginHint=svc%40example.com")).header("X-Service-Account", "yes").build(),
                HttpResponse.BodyHandlers.ofString()));
        assertEquals(bean(SamlSsoService.class).getAbsoluteNoSsoUrl() + "&os_destination=%2Fbrowse%2FSSO-1&os_username=svc%40example.com", toLogin);
    }

    @Test
    void theStatusChangesOfATrackerAreMailedToAWhitelistedNotificationAddress() throws Exception {
        configure(idp -> { }, data -> data.allowedNotificationEmailAddresses.add("ops@example.com"));
        location(get("/plugins/servlet/samlsso?notify=ops%40example.com&redirectTo=%2F"));
        location(get("/plugins/servlet/samlsso?notify=eve%40example.com&redirectTo=%2F"));

        List<Email> mails = bean(HostMailQueue.class).getItems().stream().map(item -> ((SingleMailQueueItem) item).getEmail()).collect(Collectors.toList());
        assertTrue(mails.stream().anyMatch(mail -> mail.getTo().equals("ops@example.com") && mail.getSubject().endsWith("status changed to IN_PROGRESS")
                && mail.getBody().contains("\"notificationMail\"")), mails::toString);
        assertTrue(mails.stream().noneMatch(mail -> mail.getTo().equals("eve@example.com")));
    }

    @Test
    void theScheduledCleanupRemovesOldTrackersAndResponseIds() throws Exception {
        AuthenticationTrackerRepository trackers = bean(AuthenticationTrackerRepository.class);
        ActiveObjectsResponseIdStore responseIds = bean(ActiveObjectsResponseIdStore.class);
        HostActiveObjects activeObjects = bean(HostActiveObjects.class);
        long twoHoursAgo = System.currentTimeMillis() - 7_200_000L;
        String oldTracker = trackers.create().getTrackerId();
        AoAuthenticationTracker ao = activeObjects.get(AoAuthenticationTracker.class, oldTracker);
        ao.setLastModified(twoHoursAgo);
        ao.save();
        String newTracker = trackers.create().getTrackerId();
        responseIds.add("_old");
        AoResponseId oldResponseId = activeObjects.get(AoResponseId.class, "_old");
        oldResponseId.setCreated(twoHoursAgo);
        oldResponseId.save();

        configure(idp -> { }, data -> {
            data.trackerStorageHours = 1;
            data.responseIdStorageIntervalInHours = 1;
            data.useTrackerCleanupCronExpression = true;
            data.trackerCleanupCronExpression = "* * * * * ?";
        });
        for (int i = 0; i < 50 && trackers.has(oldTracker); i++) {
            Thread.sleep(100);
        }
        assertFalse(trackers.has(oldTracker));
        assertTrue(trackers.has(newTracker));
        assertFalse(responseIds.contains("_old"));
    }

    @Test
    void theMetadataReloadJobUpdatesTheIdpFromItsMetadataUrl() throws Exception {
        try (MockWebServer metadataServer = new MockWebServer()) {
            metadataServer.setDispatcher(new Dispatcher() {
                public MockResponse dispatch(RecordedRequest request) {
                    try {
                        return new MockResponse().setBody(TestIdp.metadata(TestIdp.ENTITY_ID));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            configure(idp -> {
                idp.metadataurl = metadataServer.url("/metadata").toString();
                idp.redirectBindingURL = TestIdp.ENTITY_ID + "/old-sso";
            });
            assertFalse(bean(SchedulerService.class).getJobsByJobRunnerKey(ReloadMetadataJobRunner.JOB_RUNNER_KEY).isEmpty());
            ReloadMetadataJobRunner reload = bean(ReloadMetadataJobRunner.class);

            reload.runJob(null);
            SamlIdpConfigurationData idp = (SamlIdpConfigurationData) bean(RunningConfiguration.class).getConfigurationData().idpConfigurations.get(0);
            assertEquals(SamlIdpConfigurationData.MetadataReloadStatus.UPDATED, idp.metadataReloadStatus);
            assertEquals(TestIdp.ENTITY_ID + "/sso", idp.redirectBindingURL);

            metadataServer.shutdown();
            reload.runJob(null);
            idp = (SamlIdpConfigurationData) bean(RunningConfiguration.class).getConfigurationData().idpConfigurations.get(0);
            assertEquals(SamlIdpConfigurationData.MetadataReloadStatus.FAILED, idp.metadataReloadStatus);
        }
    }

    @Test
    void aConfigurationStoredByAnotherClusterNodeIsLoadedWhenItsMessageArrives() {
        PluginSettings settings = bean(PluginSettingsFactory.class).createGlobalSettings();
        String key = ConfigurationData.getPluginSettingsKey("jsonConfiguration");
        settings.put(key, ((String) settings.get(key)).replace("\"Test IdP\"", "\"IdP of node 2\""));

        bean(JiraClusterNotificator.class).receive("SamlSsoChannel", "configUpdated", "node2");

        assertEquals("IdP of node 2", bean(RunningConfiguration.class).getRunningIdpConfiguration(1).getName());
    }
}
