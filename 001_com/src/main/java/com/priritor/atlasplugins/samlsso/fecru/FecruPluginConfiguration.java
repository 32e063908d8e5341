package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.CertUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@FecruComponent("pluginConfiguration")
public class FecruPluginConfiguration extends PluginConfiguration
{
    @Autowired
    public FecruPluginConfiguration(@FecruImport PluginSettingsFactory pluginSettingsFactory,
                                    @Qualifier("licenseChecker") LicenseChecker licenseChecker,
                                    ConfigurationDataValidator configurationValidator,
                                    @Qualifier("configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter,
                                    ConfigurationMigrator configurationMigrator,
                                    @FecruImport CertUtil certUtil,
                                    @FecruImport ApplicationProperties applicationProperties,
                                    ReadOnlyModeDetector readOnlyModeDetector)
    {
        super(pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter, configurationMigrator, certUtil, applicationProperties, readOnlyModeDetector);
    }

    @Override
    public Map<String, Long> getWritableDirectories()
    {
        return new HashMap<>();
    }
}
