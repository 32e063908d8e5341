package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.samlwrapper.api.LoginHandler;

import host.StandInHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each product's host starts the plugin with that product's components wired, and the SSO servlet answers (with the
 * licence error page, as no licence is installed).
 */
class ProductStartTest {

    private static final String P = "com.priritor.atlasplugins.samlsso.";

    @ParameterizedTest
    @CsvSource({
            "confluence, " + P + "confluence.ConfluenceSamlSsoService, " + P + "confluence.ConfluencePluginConfiguration, " + P + "confluence.userauth.ConfluenceLoginHandler",
            "bitbucket, " + P + "bitbucket.BitbucketSamlSsoService, " + P + "bitbucket.BitbucketPluginConfiguration, " + P + "bitbucket.userauth.BitbucketLoginHandler",
            "bamboo, " + P + "bamboo.BambooSamlSsoService, " + P + "bamboo.BambooPluginConfiguration, " + P + "bamboo.userauth.BambooLoginHandler",
            "fecru, " + P + "fecru.FecruSamlSsoService, " + P + "fecru.FecruPluginConfiguration, " + P + "fecru.userauth.FecruLoginHandler"})
    void startsWithTheProductsComponents(String product, Class<?> samlSsoService, Class<?> pluginConfiguration, Class<?> loginHandler) throws Exception {
        StandInHost host = new StandInHost(product).start(0);
        try {
            assertEquals(samlSsoService, host.getContext().getBean("samlSsoService").getClass());
            assertEquals(pluginConfiguration, host.getContext().getBean(RunningConfiguration.class).getClass());
            assertEquals(loginHandler, host.getContext().getBean(LoginHandler.class).getClass());

            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + host.getPort() + "/plugins/servlet/samlsso")).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(page.body().contains("License error"), page.body());
        } finally {
            host.stop();
        }
    }
}
