package com.priritor.atlasplugins.samlsso;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.impl.TestIdp;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import host.StandInHost;
import host.bitbucket.HostBitbucketRememberMe;
import host.common.HostPluginLicenseManager;
import host.common.HostUserStore;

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

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A SAML login to Confluence, Bamboo, Bitbucket and FishEye/Crucible, through the plugin's servlets and each product's login as its stand-in host does it. */
class ProductSsoTest {

    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @ParameterizedTest
    @ValueSource(strings = {"confluence", "bamboo", "bitbucket", "fecru"})
    void samlLoginCreatesTheUserAndTheProductsSessionKnowsIt(String product) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StandInHost host = new StandInHost(product).start(port);
        String base = "http://localhost:" + port;
        try {
            host.getContext().getBean(HostPluginLicenseManager.class).setLicense((PluginLicense) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {PluginLicense.class}, (proxy, method, args) -> method.getReturnType() == Option.class ? Option.none()
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
            RunningConfiguration running = host.getContext().getBean(RunningConfiguration.class);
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
                    AttributeTransformationConfig.create("phone", Target.Type.SYSTEM, "CONFLUENCE.UD.phone"));
            idp.userUpdateMethod = CommonIdpConfigurationData.UserUpdateMethod.SAML;
            idp.enableUserCreation = true;
            ConfigurationData data = new ConfigurationData(running.getConfigurationData());
            data.idpConfigurations = new ArrayList<>(List.of(idp));
            data.setRememberMeCookie = product.equals("bitbucket");
            assertTrue(running.update(data), () -> running.getValidationResult().toString());

            // SP-initiated: the SSO servlet sends the browser to the IdP, whose signed Response is posted to the ACS
            String toIdp = location(get(base + "/plugins/servlet/samlsso?redirectTo=%2Fdashboard"));
            assertTrue(toIdp.startsWith(TestIdp.ENTITY_ID + "/sso?"), toIdp);
            Map<String, String> request = query(toIdp);
            String response = TestIdp.response(host.getContext().getBean(SamlSsoService.class).getCanonicalBaseUrl() + "/plugins/servlet/samlsso",
                    running.getEntityId(), TestIdp.readRedirectRequest(request.get("SAMLRequest")).getID(), "alice",
                    Map.of("email", List.of("alice@example.com"), "name", List.of("Alice"), "phone", List.of("+49 30 1234")));
            String page = location(browser.send(HttpRequest.newBuilder(URI.create(base + "/plugins/servlet/samlsso"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(response, StandardCharsets.UTF_8)
                            + "&RelayState=" + URLEncoder.encode(request.get("RelayState"), StandardCharsets.UTF_8))).build(),
                    HttpResponse.BodyHandlers.ofString()));
            assertTrue(page.endsWith("/dashboard"), page);
            assertEquals("alice@example.com", host.getContext().getBean(HostUserStore.class).findUser("alice").getEmailAddress());
            if (product.equals("confluence")) {
                // Confluence keeps the mapped phone in the user's profile details
                UserDetailsManager details = host.getContext().getBean(UserDetailsManager.class);
                assertEquals("+49 30 1234", details.getStringProperty(host.getContext().getBean(UserAccessor.class).getUserByName("alice"), "phone"));
            }

            if (product.equals("bitbucket")) {
                // on the page Bitbucket's authentication logs alice in, and the plugin's success handler sets the remember-me cookie
                assertTrue(get(base + page).headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith(HostBitbucketRememberMe.COOKIE_NAME + "=")));
            }
            // the session is the product's: a logged-in user asking for SSO is not sent to the IdP again
            assertEquals(page, location(get(base + "/plugins/servlet/samlsso?redirectTo=%2Fdashboard")));
        } finally {
            host.stop();
        }
    }

    private HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response::body);
        return response.headers().firstValue("Location").orElseThrow();
    }

    private static Map<String, String> query(String location) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : URI.create(location).getRawQuery().split("&")) {
            parameters.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        return parameters;
    }
}
