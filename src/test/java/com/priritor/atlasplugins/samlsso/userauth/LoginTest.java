package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.ImmutableLoginInformation;
import com.priritor.atlasplugins.samlsso.NoJiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Platform7Util;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.ShowLogoutRedirectRecommendedWarningService;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.bitbucket.userauth.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.MetadataInformationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.OAuth2IdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.OidcIdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.SamlIdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.confluence.ConfluencePluginConfiguration;
import com.priritor.atlasplugins.samlsso.confluence.userauth.ConfluenceDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.confluence.userauth.ConfluenceRemoteDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.atlasuser.impl.user.CrowdApiAtlasUserAdapter;
import de.priritor.commons.cert.impl.CertUtilImpl;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.reconfigure.cronexpressionrest.CaesiumCronExpressionValidator;
import de.priritor.usersync.impl.EmbeddedUserSync;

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
import host.common.HostTransactionTemplate;
import host.common.HostUserProperties;
import host.common.HostUserStore;
import host.confluence.HostUserAccessor;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login rules the SSO servlet relies on, on Confluence's beans built by Spring from the stand-in host services.
 */
class LoginTest {

    private static final String IDP = "http://www.okta.com/exk1";

    private AnnotationConfigApplicationContext context;
    private final AuthenticationTracker tracker = new AuthenticationTrackerImpl("TRACKER12345678");

    @BeforeEach
    void startHost() {
        context = new AnnotationConfigApplicationContext();
        context.register(HostPluginSettingsFactory.class, HostEventPublisher.class, HostApplicationProperties.class, HostUserStore.class,
                HostCrowdDirectoryService.class, HostCrowdService.class, HostSalUserManager.class, HostSchedulerService.class,
                HostPluginLicenseManager.class, HostLicenseHandler.class, HostTransactionTemplate.class, HostDirectoryInstanceLoader.class,
                HostUserProperties.class, HostUserAccessor.class);
        context.register(ConfluencePluginConfiguration.class, JsonConfigurationLoader.class, ConfigurationDataValidator.class,
                SamlIdpConfigurationValidator.class, MetadataInformationValidator.class, OidcIdpConfigurationValidator.class, OAuth2IdpConfigurationValidator.class,
                ShowLogoutRedirectRecommendedWarningService.class, NoJiraServiceDeskDetector.class, AtlasCompatApiFactory.class,
                CaesiumCronExpressionValidator.class, Platform7Util.class, LicenseChecker.class, EmbeddedUserSync.class,
                CrowdApiAtlasUserAdapter.class, CrowdApiDirectoryAdapter.class, AuditLogService.class);
        context.register(PrincipalProviderImpl.class, ReadOnlyModeDetector.class, ConfluenceDirectoryAdapter.class,
                ConfluenceRemoteDirectoryAdapter.class, NoOpXsrfCheckAvoider.class, NoOpSamlUserMigrator.class);
        context.registerBean("configurationDefaultSetter", ConfigurationDefaultSetter.class);
        CertUtilImpl certUtil = new CertUtilImpl();
        context.registerBean(SAMLWrapper.class, () -> (SAMLWrapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SAMLWrapper.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getCertUtil")) {
                        return certUtil;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
        context.refresh();
        // an IdP that finds users by the attribute uid and does not create them
        context.getBean(PluginSettingsFactory.class).createGlobalSettings().put(ConfigurationData.getPluginSettingsKey("jsonConfiguration", 7),
                "{\"version\": 7, \"idpConfigurations\": [{\"id\": 1, \"weight\": 10, \"name\": \"Okta\", \"entityId\": \"" + IDP + "\","
                        + "\"postBindingURL\": \"https://example.okta.com/sso\", \"useridMatchesNameId\": false, \"useridAttribute\": \"uid\"}]}");
        context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(HostPlugin.installed()));
        context.getBean(HostUserStore.class).createUser("alice", "Alice", "alice@example.com", true);
    }

    @AfterEach
    void stopHost() {
        context.close();
    }

    private PrincipalAndModified login(String uid) throws SamlAuthenticationException {
        return context.getBean(PrincipalProvider.class).providePrincipal(new ImmutableLoginInformation(IDP, uid, Map.of("uid", List.of(uid))), false, tracker);
    }

    @Test
    void aKnownUserIsFoundAndAnUnknownOneRefusedWhenUserCreationIsDisabled() throws SamlAuthenticationException {
        assertEquals("alice", login("alice").getPrincipal().getName());
        assertThrows(SamlAuthenticationException.class, () -> login("mallory"));
    }

    @Test
    void aOneTimeTokenBeginsWithTheTrackerIdAndWorksOnce() {
        SSOTokenStore tokenStore = SSOTokenStore.getInstance();
        String token = tokenStore.getSsoToken("alice", tracker);
        assertTrue(token.startsWith(tracker.getTrackerId()) && token.length() > tracker.getTrackerId().length(), token);
        assertEquals("alice", tokenStore.getUseridFromSsoToken(token));
        assertNull(tokenStore.getUseridFromSsoToken(token));
    }

    @Test
    void aUserOfACrowdDirectoryIsFoundAfterCrowdIsToldToUpdateIt() throws Exception {
        try (MockWebServer crowd = new MockWebServer()) {
            crowd.enqueue(new MockResponse().setResponseCode(204));
            HostUserStore users = context.getBean(HostUserStore.class);
            long directoryId = users.addDirectory("Crowd", DirectoryType.CROWD, Map.of("crowd.server.url", crowd.url("/crowd").toString(),
                    "application.name", "confluence", "application.password", "secret"), Set.of()).getId();
            users.createUser(directoryId, "carol", "Carol", "carol@example.com", true);

            assertEquals("carol", login("carol").getPrincipal().getName());

            RecordedRequest notify = crowd.takeRequest(1, TimeUnit.SECONDS);
            assertEquals("/crowd/rest/usermanagement/1/authentication/notify?username=carol", notify.getPath());
            assertEquals(Credentials.basic("confluence", "secret"), notify.getHeader("Authorization"));
        }
    }
}
