package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.NoJiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Platform7Util;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.ShowLogoutRedirectRecommendedWarningService;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.MetadataInformationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.OAuth2IdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.OidcIdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.SamlIdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.confluence.ConfluencePluginConfiguration;
import com.priritor.atlasplugins.samlsso.confluence.userauth.ConfluenceDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.confluence.userauth.ConfluenceRemoteDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OidcSpecificHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.activeobjects.ActiveObjectAuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.OAuth2AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.NoOpSamlUserMigrator;
import com.priritor.atlasplugins.samlsso.userauth.NoOpXsrfCheckAvoider;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProviderImpl;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.atlasuser.impl.user.CrowdApiAtlasUserAdapter;
import de.priritor.commons.cert.impl.CertUtilImpl;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.reconfigure.cronexpressionrest.CaesiumCronExpressionValidator;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.usersync.impl.ClusterNodeInformation;
import de.priritor.usersync.impl.EmbeddedUserSync;

import host.common.HostActiveObjects;
import host.common.HostApplicationProperties;
import host.common.HostCrowdDirectoryService;
import host.common.HostCrowdService;
import host.common.HostDirectoryInstanceLoader;
import host.common.HostEventPublisher;
import host.common.HostLicenseHandler;
import host.common.HostPlugin;
import host.common.HostPluginLicenseManager;
import host.common.HostPluginSettingsFactory;
import host.common.HostSalUserManager;
import host.common.HostSchedulerService;
import host.common.HostTemplateRenderer;
import host.common.HostTransactionTemplate;
import host.common.HostUserProperties;
import host.common.HostUserStore;
import host.confluence.HostUserAccessor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OIDC and OAuth 2 logins: the start redirects to the IdP, the callback servlet takes the IdP's answer, the IdP's token,
 * user-info and JWKS endpoints are answered by a MockWebServer, and the user is logged in through the plugin's login
 * handler (Confluence's beans, built by Spring from the stand-in host services).
 */
class OidcAndOAuth2LoginTest {

    private static final String ISSUER = "https://idp.example.com";
    private static final String ORIGINAL_URL = "/display/SPACE";

    private static AnnotationConfigApplicationContext context;
    private static MockWebServer idp;
    private static Server web;
    private static String baseUrl;
    private static KeyPair key;
    private static final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /** what the token endpoint answers next, and the form it last received */
    private static volatile String tokenResponse;
    private static volatile String tokenRequest;
    /** what the login handler logged in: user, identityProvider and tracker session attributes */
    private static final Map<String, Object> loggedIn = new HashMap<>();

    /** The plugin's login handler with the host's part (establishing the session) recorded. */
    static class RecordingLoginHandler extends AbstractLoginHandler {
        RecordingLoginHandler(SamlSsoService samlSsoService, PrincipalProvider principalProvider, TemplateRenderer renderer) {
            super(samlSsoService, fake(AdditionalAuthenticationService.class, Map.of()), principalProvider, renderer);
        }

        @Override
        public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified, String redirectUrl,
                AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws java.io.IOException {
            loggedIn.put("user", principalAndModified.getPrincipal().getName());
            loggedIn.put(SESSION_ATTRIBUTE_IDENTITY_PROVIDER, req.getSession().getAttribute(SESSION_ATTRIBUTE_IDENTITY_PROVIDER));
            loggedIn.put(SESSION_ATTRIBUTE_TRACKER, req.getSession().getAttribute(SESSION_ATTRIBUTE_TRACKER));
            tracker.setStatus(Status.LOGGED_IN);
            resp.sendRedirect(redirectUrl);
        }

        @Override
        public void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean setRememberMe,
                SAMLAuthenticationTracker tracker) {
            throw new UnsupportedOperationException();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        idp = new MockWebServer();
        idp.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
                switch (request.getPath()) {
                    case "/token":
                        tokenRequest = request.getBody().readUtf8();
                        return json(tokenResponse);
                    case "/jwks":
                        return json("{\"keys\": [{\"kty\": \"RSA\", \"kid\": \"k1\", \"n\": \"" + base64url(publicKey.getModulus().toByteArray())
                                + "\", \"e\": \"" + base64url(publicKey.getPublicExponent().toByteArray()) + "\"}]}");
                    case "/userinfo":
                        return "Bearer at-1".equals(request.getHeader("Authorization"))
                                ? json("{\"sub\": \"s-alice\", \"email\": \"alice@example.com\", \"groups\": [\"a\", \"b\"]}") : new MockResponse().setResponseCode(401);
                    case "/user":
                        return json("{\"id\": 42, \"login\": \"alice\"}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        idp.start();

        context = new AnnotationConfigApplicationContext();
        context.register(HostPluginSettingsFactory.class, HostEventPublisher.class, HostApplicationProperties.class, HostUserStore.class,
                HostCrowdDirectoryService.class, HostCrowdService.class, HostSalUserManager.class, HostSchedulerService.class,
                HostPluginLicenseManager.class, HostLicenseHandler.class, HostTransactionTemplate.class, HostDirectoryInstanceLoader.class,
                HostUserProperties.class, HostUserAccessor.class, HostTemplateRenderer.class);
        context.register(ConfluencePluginConfiguration.class, JsonConfigurationLoader.class, ConfigurationDataValidator.class,
                SamlIdpConfigurationValidator.class, MetadataInformationValidator.class, OidcIdpConfigurationValidator.class,
                OAuth2IdpConfigurationValidator.class, ShowLogoutRedirectRecommendedWarningService.class, NoJiraServiceDeskDetector.class,
                AtlasCompatApiFactory.class, CaesiumCronExpressionValidator.class, Platform7Util.class, LicenseChecker.class,
                EmbeddedUserSync.class, CrowdApiAtlasUserAdapter.class, CrowdApiDirectoryAdapter.class, AuditLogService.class);
        context.register(PrincipalProviderImpl.class, ReadOnlyModeDetector.class, ConfluenceDirectoryAdapter.class,
                ConfluenceRemoteDirectoryAdapter.class, NoOpXsrfCheckAvoider.class, NoOpSamlUserMigrator.class,
                HostActiveObjects.class, ActiveObjectAuthenticationTrackerRepository.class, ClusterNodeInformation.class);
        context.registerBean(SendEmailService.class, () -> (to, subject, body) -> { });
        context.registerBean("configurationDefaultSetter", ConfigurationDefaultSetter.class);
        CertUtilImpl certUtil = new CertUtilImpl();
        context.registerBean(SAMLWrapper.class, () -> fake(SAMLWrapper.class, Map.of("getCertUtil", certUtil)));
        context.refresh();
        context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(HostPlugin.installed()));
        context.getBean(HostUserStore.class).createUser("alice", "Alice", "alice@example.com", true);
        context.getBean(HostPluginLicenseManager.class).setLicense(fake(PluginLicense.class, Map.of("getError", Option.none())));

        web = new Server();
        ServerConnector connector = new ServerConnector(web);
        connector.setHost("127.0.0.1");
        web.addConnector(connector);
        connector.open();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();

        RunningConfiguration runningConfiguration = context.getBean(RunningConfiguration.class);
        ConfigurationData configurationData = new ConfigurationData(runningConfiguration.getConfigurationData());
        OidcIdpConfigurationData oidc = new OidcIdpConfigurationData();
        oidc.issuer = ISSUER;
        oidc.jwksUri = idp.url("/jwks").toString();
        oidc.userInfoEndpoints.add(idp.url("/userinfo").toString());
        configure(oidc, 1, "oidc-idp", "preferred_username");
        OAuth2IdpConfigurationData oauth2 = new OAuth2IdpConfigurationData();
        oauth2.userInfoEndpoints.add(idp.url("/user").toString());
        oauth2.scopes.add("read:user");
        configure(oauth2, 2, "github", "login");
        configurationData.idpConfigurations.add(oidc);
        configurationData.idpConfigurations.add(oauth2);
        runningConfiguration.load(new ObjectMapper().writeValueAsString(configurationData));
        assertTrue(context.getBean(ConfigurationDataValidator.class).validate(runningConfiguration.getConfigurationData()).isValid());

        SamlSsoService samlSsoService = fake(SamlSsoService.class, Map.of("getRunningConfiguration", runningConfiguration,
                "getAbsoluteBaseUrl", baseUrl, "getRelativeNossoLoginPageUrl", "/login.action?nosso", "getRelativeInitiateSSOUrl", "/plugins/servlet/samlsso"));
        TemplateRenderer renderer = context.getBean(TemplateRenderer.class);
        OidcAndOAuth2Servlet servlet = new OidcAndOAuth2Servlet(samlSsoService, context.getBean(LicenseChecker.class),
                new RecordingLoginHandler(samlSsoService, context.getBean(PrincipalProvider.class), renderer),
                context.getBean(AuthenticationTrackerRepository.class), renderer, context.getBean(ClusterNodeInformation.class));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addServlet(new ServletHolder(servlet), "/plugins/servlet/samlsso/oidc");
        handler.addServlet(new ServletHolder(servlet), "/plugins/servlet/samlsso/oauth2");
        web.setHandler(handler);
        web.start();
    }

    private static void configure(OAuth2IdpConfigurationData idpConfig, int id, String idpId, String userAttribute) {
        idpConfig.id = id;
        idpConfig.weight = id;
        idpConfig.idpId = idpId;
        idpConfig.name = idpId;
        idpConfig.clientId = "client-" + id;
        idpConfig.clientSecret = "secret-" + id;
        idpConfig.authorizationEndpoint = ISSUER + "/authorize";
        idpConfig.tokenEndpoint = idp.url("/token").toString();
        idpConfig.attributeTransformations.add(AttributeTransformationConfig.create(userAttribute, Target.Type.SYSTEM, "ATTR_NAME"));
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
        idp.shutdown();
        context.close();
    }

    /** Starts a login as the SSO servlet does; returns the tracker and the redirect to the authorization endpoint. */
    private static HttpUrl startLogin(String idpId, OAuth2AuthenticationTracker[] tracker) throws Exception {
        tracker[0] = (OAuth2AuthenticationTracker) context.getBean(AuthenticationTrackerRepository.class).create();
        tracker[0].setOriginalUrl(ORIGINAL_URL);
        String[] redirect = new String[1];
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(OidcAndOAuth2LoginTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendRedirect")) {
                        redirect[0] = (String) args[0];
                    }
                    return null;
                });
        Object config = context.getBean(RunningConfiguration.class).getRunningIdpConfiguration(idpId);
        if (config instanceof OidcRunningIdpConfiguration) {
            OidcSpecificHelpers.initiateLogin((OidcRunningIdpConfiguration) config, resp, baseUrl, tracker[0], "alice@example.com", null);
        } else {
            OAuth2SpecificHelpers.initiateLogin((OAuth2RunningIdpConfiguration) config, resp, baseUrl, tracker[0]);
        }
        return HttpUrl.parse(redirect[0]);
    }

    /** The IdP sends the browser back with these parameters; returns the answer of the callback servlet. */
    private static HttpResponse<String> callback(HttpUrl authorization, String query) throws Exception {
        loggedIn.clear();
        return browser.send(HttpRequest.newBuilder(URI.create(authorization.queryParameter("redirect_uri") + "?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String idToken(String nonce, String audience, Date expiresAt) {
        return JWT.create().withKeyId("k1").withIssuer(ISSUER).withAudience(audience).withSubject("s-alice").withClaim("nonce", nonce)
                .withClaim("preferred_username", "alice").withIssuedAt(new Date()).withExpiresAt(expiresAt)
                .sign(Algorithm.RSA256((RSAPublicKey) key.getPublic(), (RSAPrivateKey) key.getPrivate()));
    }

    private static Date inMinutes(int minutes) {
        return new Date(System.currentTimeMillis() + minutes * 60_000L);
    }

    @Test
    void oidcLoginRedirectsWithStateNonceAndCodeChallengeAndLogsTheUserInWithTheVerifiedIdToken() throws Exception {
        OAuth2AuthenticationTracker[] tracker = new OAuth2AuthenticationTracker[1];
        HttpUrl authorization = startLogin("oidc-idp", tracker);
        assertEquals(ISSUER + "/authorize", authorization.newBuilder().query(null).build().toString());
        assertEquals("client-1", authorization.queryParameter("client_id"));
        assertEquals(tracker[0].getTrackerId(), authorization.queryParameter("state"));
        assertEquals(tracker[0].getNonce(), authorization.queryParameter("nonce"));
        assertEquals("openid profile email", authorization.queryParameter("scope"));
        assertEquals("S256", authorization.queryParameter("code_challenge_method"));
        assertEquals(baseUrl + "/plugins/servlet/samlsso/oidc", authorization.queryParameter("redirect_uri"));

        String idToken = idToken(authorization.queryParameter("nonce"), "client-1", inMinutes(5));
        tokenResponse = "{\"access_token\": \"at-1\", \"token_type\": \"Bearer\", \"id_token\": \"" + idToken + "\"}";
        HttpResponse<String> answer = callback(authorization, "code=c-1&state=" + authorization.queryParameter("state"));

        assertEquals(302, answer.statusCode(), answer.body());
        assertTrue(answer.headers().firstValue("Location").orElseThrow().endsWith(ORIGINAL_URL));
        assertEquals(Map.of("user", "alice", "identityProvider", "oidc-idp", "tracker", tracker[0].getTrackerId()), loggedIn);
        String codeVerifier = HttpUrl.parse("http://x/?" + tokenRequest).queryParameter("code_verifier");
        assertEquals(authorization.queryParameter("code_challenge"), Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII))));
        assertEquals(idToken, tracker[0].getIdToken());
        assertEquals(List.of("a", "b"), tracker[0].getLoginInformation().getAttributeValues("groups"));
        assertEquals(Status.LOGGED_IN, tracker[0].getStatus());
    }

    @Test
    void oauth2LoginLogsTheUserInWithTheUserInfo() throws Exception {
        OAuth2AuthenticationTracker[] tracker = new OAuth2AuthenticationTracker[1];
        HttpUrl authorization = startLogin("github", tracker);
        assertEquals("read:user", authorization.queryParameter("scope"));
        assertNotNull(authorization.queryParameter("code_challenge"));
        assertNull(authorization.queryParameter("nonce"));

        tokenResponse = "{\"access_token\": \"at-2\", \"token_type\": \"Bearer\"}";
        HttpResponse<String> answer = callback(authorization, "code=c-2&state=" + tracker[0].getTrackerId());

        assertEquals(302, answer.statusCode(), answer.body());
        assertEquals(Map.of("user", "alice", "identityProvider", "github", "tracker", tracker[0].getTrackerId()), loggedIn);
        assertEquals("42", tracker[0].getLoginInformation().getNameId());
    }

    @Test
    void refusesWrongNonceWrongAudienceExpiredTokenUnknownStateAndProviderErrors() throws Exception {
        Map<String, String> refusals = Map.of(
                "wrong nonce", "nonce:other",
                "wrong audience", "audience:client-2",
                "expired token", "expired",
                "unknown state", "state",
                "error from the provider", "error");
        for (Map.Entry<String, String> refusal : refusals.entrySet()) {
            OAuth2AuthenticationTracker[] tracker = new OAuth2AuthenticationTracker[1];
            HttpUrl authorization = startLogin("oidc-idp", tracker);
            String how = refusal.getValue();
            String nonce = how.equals("nonce:other") ? "other" : authorization.queryParameter("nonce");
            String audience = how.equals("audience:client-2") ? "client-2" : "client-1";
            tokenResponse = "{\"access_token\": \"at-1\", \"id_token\": \"" + idToken(nonce, audience, inMinutes(how.equals("expired") ? -5 : 5)) + "\"}";
            String state = how.equals("state") ? "UNKNOWNTRACKER1" : tracker[0].getTrackerId();
            String query = how.equals("error") ? "error=access_denied&error_description=denied&state=" + state : "code=c-3&state=" + state;

            HttpResponse<String> answer = callback(authorization, query);

            assertEquals(200, answer.statusCode(), refusal.getKey());
            assertTrue(loggedIn.isEmpty(), refusal.getKey());
            assertEquals(how.equals("state") ? Status.IN_PROGRESS : Status.FAILED, tracker[0].getStatus(), refusal.getKey());
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static String base64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** An implementation of the interface answering the named methods with the values, the others with null or false. */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(OidcAndOAuth2LoginTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName())
                        : method.getName().equals("getRedirectURL") ? args[1] : method.getReturnType() == boolean.class ? false : null));
    }
}
