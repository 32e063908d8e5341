package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.NoJiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Platform7Util;
import com.priritor.atlasplugins.samlsso.ShowLogoutRedirectRecommendedWarningService;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.confluence.ConfluencePluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.MetadataInformationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.OAuth2IdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.OidcIdpConfigurationValidator;
import com.priritor.atlasplugins.samlsso.configuration.validation.SamlIdpConfigurationValidator;
import com.priritor.samlwrapper.impl.SAMLWrapperImpl;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.atlasuser.impl.user.CrowdApiAtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.reconfigure.cronexpressionrest.CaesiumCronExpressionValidator;
import de.priritor.usersync.impl.EmbeddedUserSync;

import com.atlassian.sal.api.UrlMode;
import host.common.HostApplicationProperties;
import host.common.HostCrowdDirectoryService;
import host.common.HostCrowdService;
import host.common.HostEventPublisher;
import host.common.HostLicenseHandler;
import host.common.HostPlugin;
import host.common.HostPluginLicenseManager;
import host.common.HostPluginSettingsFactory;
import host.common.HostSalUserManager;
import host.common.HostSchedulerService;
import host.common.HostUserStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The configuration as Confluence starts it: its beans built by Spring from the stand-in host services, loaded when
 * the host reports the plugin enabled.
 */
class ConfigurationStartupTest {

    private static final String PLUGIN_KEY = "com.priritor.atlasplugins.samlsso";

    private AnnotationConfigApplicationContext context;
    private PluginSettings pluginSettings;
    private RunningConfiguration runningConfiguration;
    private final List<String> events = new ArrayList<>();

    @BeforeEach
    void startHost() {
        context = new AnnotationConfigApplicationContext();
        context.register(HostPluginSettingsFactory.class, HostEventPublisher.class, HostApplicationProperties.class, HostUserStore.class,
                HostCrowdDirectoryService.class, HostCrowdService.class, HostSalUserManager.class, HostSchedulerService.class,
                HostPluginLicenseManager.class, HostLicenseHandler.class);
        context.register(ConfluencePluginConfiguration.class, JsonConfigurationLoader.class, ConfigurationDataValidator.class,
                SamlIdpConfigurationValidator.class, MetadataInformationValidator.class, OidcIdpConfigurationValidator.class, OAuth2IdpConfigurationValidator.class,
                ShowLogoutRedirectRecommendedWarningService.class, NoJiraServiceDeskDetector.class, AtlasCompatApiFactory.class,
                CaesiumCronExpressionValidator.class, Platform7Util.class, LicenseChecker.class, EmbeddedUserSync.class,
                CrowdApiAtlasUserAdapter.class, CrowdApiDirectoryAdapter.class, AuditLogService.class, SAMLWrapperImpl.class);
        context.registerBean("configurationDefaultSetter", ConfigurationDefaultSetter.class);
        context.refresh();
        pluginSettings = context.getBean(PluginSettingsFactory.class).createGlobalSettings();
        runningConfiguration = context.getBean(RunningConfiguration.class);
        runningConfiguration.addListener(new PluginConfigurationListener() {
            public void configurationUpdated() {
                events.add("updated");
            }

            public void configurationCleared() {
                events.add("cleared");
            }
        });
    }

    @AfterEach
    void stopHost() {
        context.close();
    }

    private void enable(String pluginKey) {
        context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(new HostPlugin(pluginKey, "1.0")));
    }

    private static String key(String parameter, int version) {
        return ConfigurationData.getPluginSettingsKey(parameter, version);
    }

    @Test
    void aStoredVersion7JsonConfigurationIsMigratedWhenThePluginIsEnabled() {
        pluginSettings.put(key("jsonConfiguration", 7), "{\"version\": 7, \"overrideLoginUrl\": true, \"idpConfigurations\": [{"
                + "\"id\": 1, \"weight\": 10, \"name\": \"Okta\", \"entityId\": \"http://www.okta.com/exk1\","
                + "\"postBindingURL\": \"https://example.okta.com/sso\", \"includeProtocolBindingInRequest\": true,"
                + "\"useridMatchesNameId\": false, \"useridAttribute\": \"uid\", \"emailAttribute\": \"mail\"}]}");

        enable("some.other.plugin");
        assertFalse(runningConfiguration.isLoaded());

        enable(PLUGIN_KEY);

        assertTrue(runningConfiguration.isLoaded());
        assertEquals(List.of("updated"), events);
        assertTrue(runningConfiguration.isRedirectToSso());
        SamlRunningIdPConfiguration idp = runningConfiguration.getSamlRunningIdpConfiguration(1);
        assertEquals("http://www.okta.com/exk1", idp.getIdpId());
        assertEquals(IdPType.OKTA, idp.getIdpType());
        assertEquals("ATTR_NAME", idp.getFindByAttributeName());
        ConfigurationData data = runningConfiguration.getConfigurationData();
        assertEquals(Defaults.DEFAULT_ERRORPAGETEMPLATE, data.errorPageTemplate);
        assertEquals(new HostApplicationProperties().getBaseUrl(UrlMode.CANONICAL) + "/plugins/servlet/samlsso", runningConfiguration.getEntityId());

        // a certificate was made for the SP and the configuration stored as version 15, without the defaults
        String stored = (String) pluginSettings.get(key("jsonConfiguration", 15));
        assertNotNull(runningConfiguration.getCertificatePEM());
        assertTrue(stored.contains("\"protocolType\" : \"SAML\""), stored);
        assertFalse(stored.contains("<html>"), stored);
        assertTrue(runningConfiguration.isValid(), () -> runningConfiguration.getValidationResult().toString());

        // loaded again from a configuration without the key pair, the SP keeps its certificate
        String certificate = runningConfiguration.getCertificatePEM();
        pluginSettings.remove(key("jsonConfiguration", 15));
        runningConfiguration.load();
        assertEquals(certificate, runningConfiguration.getCertificatePEM());
    }

    @Test
    void aLegacyXmlConfigurationIsReadAndStoredAsJson() {
        pluginSettings.put(key("xmlConfiguration", 5), "<configurationData><version>5</version><idpConfigurations><idpConfiguration>"
                + "<id>3</id><weight>20</weight><name>ADFS</name><entityId>http://adfs.example.com/adfs/services/trust</entityId>"
                + "<postBindingURL>https://adfs.example.com/adfs/ls/</postBindingURL>"
                + "<groupTransformations><groupTransformation><regex>^cn=(.*)$</regex><replacement>$1</replacement></groupTransformation></groupTransformations>"
                + "</idpConfiguration></idpConfigurations>"
                + "</configurationData>");

        enable(PLUGIN_KEY);

        assertTrue(((String) pluginSettings.get(key("jsonConfiguration", 7))).contains("^cn=(.*)$"), "the group transformation is migrated");
        SamlRunningIdPConfiguration idp = runningConfiguration.getSamlRunningIdpConfiguration(3);
        assertEquals("http://adfs.example.com/adfs/services/trust", idp.getIdpId());
        assertEquals(IdPType.ADFS, idp.getIdpType());
    }

    @Test
    void withoutAStoredConfigurationANewOneIsMadeAndAnInvalidUpdateIsRefused() {
        enable(PLUGIN_KEY);
        assertTrue(runningConfiguration.getRunningIdPConfigurations().isEmpty());
        assertEquals(Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE, runningConfiguration.getLoggedOutPageTemplate());

        ConfigurationData update = runningConfiguration.getConfigurationData();
        SamlIdpConfigurationData idp = new SamlIdpConfigurationData();
        idp.id = 1;
        idp.weight = 10;
        idp.idpId = "https://idp.example.com";
        idp.postBindingURL = "https://idp.example.com/sso";
        update.idpConfigurations.add(idp);

        assertFalse(runningConfiguration.update(update), "an IdP without a name is refused");
        assertTrue(runningConfiguration.getRunningIdPConfigurations().isEmpty());
        assertNull(pluginSettings.get(key("jsonConfiguration", 15)));

        idp.name = "Example";
        assertTrue(runningConfiguration.update(update));
        assertEquals(List.of("updated", "updated"), events);
        assertNotNull(pluginSettings.get(key("jsonConfiguration", 15)));
    }
}
