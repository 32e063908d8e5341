/*
 * Binds the shared RunningConfiguration to Jira by injecting Jira's host services and the plugin's
 * own components and passing them on unchanged. Parameters marked @JiraImport come from Jira
 * itself rather than from the plugin's own beans. The only Jira-specific behaviour added is
 * reporting Jira as the host product.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.usersync.api.UserSyncService;

import jakarta.inject.Inject;

@JiraComponent("pluginConfiguration")
public class JiraPluginConfiguration extends RunningConfiguration {
    @Inject
    public JiraPluginConfiguration(
            @JiraImport PluginSettingsFactory pluginSettingsFactory,
            LicenseChecker licenseChecker,
            ConfigurationDataValidator configurationValidator,
            ConfigurationDefaultSetter configurationDefaultSetter,
            JsonConfigurationLoader jsonConfigurationLoader,
            SAMLWrapper samlWrapper,
            ApplicationProperties applicationProperties,
            @JiraImport CrowdDirectoryService crowdDirectoryService,
            @JiraImport EventPublisher eventPublisher,
            UserSyncService userSyncService,
            AtlasUserAdapter atlasUserAdapter,
            AuditLogService auditLogService

    ) {
        // The superclass takes eventPublisher before crowdDirectoryService, the reverse of this
        // constructor's parameter order; their types differ, so swapping them here would not
        // compile, but any change to either signature must keep this call in the superclass's
        // order.
        super(
                pluginSettingsFactory,
                licenseChecker,
                configurationValidator,
                configurationDefaultSetter,
                jsonConfigurationLoader,
                samlWrapper,
                applicationProperties,
                eventPublisher,
                crowdDirectoryService,
                userSyncService,
                atlasUserAdapter,
                auditLogService
        );
    }

    @Override
    public HostProduct getHostProduct() {
        // A constant, so every call reports Jira whatever applications, such as Service Desk, are
        // licensed.
        return HostProduct.JIRA;
    }
}
