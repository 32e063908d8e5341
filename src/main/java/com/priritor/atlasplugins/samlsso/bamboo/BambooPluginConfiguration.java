package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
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

import org.springframework.beans.factory.annotation.Qualifier;

@BambooComponent("pluginConfiguration")
public class BambooPluginConfiguration extends RunningConfiguration {

    @Inject
    public BambooPluginConfiguration(@BambooImport PluginSettingsFactory pluginSettingsFactory,
            @Qualifier("licenseChecker") LicenseChecker licenseChecker, ConfigurationDataValidator configurationValidator,
            @Qualifier("configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter,
            JsonConfigurationLoader jsonConfigurationLoader, SAMLWrapper samlWrapper, @BambooImport ApplicationProperties applicationProperties,
            @BambooImport EventPublisher eventPublisher, @BambooImport CrowdDirectoryService crowdDirectoryService,
            UserSyncService userSyncService, AtlasUserAdapter atlasUserAdapter, AuditLogService auditLogService) {
        super(
                pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter,
                jsonConfigurationLoader, samlWrapper, applicationProperties, eventPublisher, crowdDirectoryService,
                userSyncService, atlasUserAdapter, auditLogService);
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.BAMBOO;
    }
}
