/*
 * Supplies the Fisheye/Crucible step of configuration migration, which makes no host-specific
 * change: migrateSpecific returns the same object it received.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;

@FecruComponent("configurationMigrator")
public class FecruConfigurationMigrator extends ConfigurationMigrator
{
    @Override
    public ConfigurationData migrateSpecific(ConfigurationData configData)
    {
        return configData;
    }
}
