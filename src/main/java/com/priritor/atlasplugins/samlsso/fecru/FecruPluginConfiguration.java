/*
 * Binds the shared running configuration to Fisheye/Crucible. The constructor gathers host
 * services imported with @FecruImport and plugin components. It selects the license checker and
 * the default setter by bean name, and passes all twelve to the parent in one call. The overrides
 * identify the host as FECRU and report no writable directories. The bean is registered as
 * "pluginConfiguration", the name FecruSamlSsoService requests by qualifier.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.UserSyncService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@FecruComponent("pluginConfiguration")
public class FecruPluginConfiguration extends RunningConfiguration
{
    /**
     * Parameter order must match the parent constructor exactly, since every argument is passed
     * straight through.
     */
    @Autowired
    public FecruPluginConfiguration(@FecruImport PluginSettingsFactory pluginSettingsFactory,
                                    @Qualifier("licenseChecker") LicenseChecker licenseChecker,
                                    ConfigurationDataValidator configurationValidator,
                                    @Qualifier("configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter,
                                    JsonConfigurationLoader jsonConfigurationLoader,
                                    SAMLWrapper samlWrapper,
                                    @FecruImport ApplicationProperties applicationProperties,
                                    @FecruImport EventPublisher eventPublisher,
                                    @FecruImport CrowdDirectoryService crowdDirectoryService,
                                    UserSyncService userSyncService, AtlasUserAdapter atlasUserAdapter, AuditLogService auditLogService)
    {
        super(pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter, jsonConfigurationLoader, samlWrapper,
                applicationProperties, eventPublisher, crowdDirectoryService, userSyncService, atlasUserAdapter, auditLogService);
    }

    @Override
    public HostProduct getHostProduct()
    {
        return HostProduct.FECRU;
    }

    /**
     * A new empty map per call: no directory IDs are reported for this host, and callers changing
     * the map affect nothing else.
     */
    @Override
    public Map<String, Long> getWritableDirectories()
    {
        return new HashMap<>();
    }
}
