/*
 * Wraps version 2 configuration data with plugin info. Migration converts the data to version 3
 * and hands the same ssoPluginInfo object to the new V3SupportInfo, so bundles move up one model
 * version per call.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;

public class V2SupportInfo implements VersionedSupportInfo {
    public V2ConfigurationData configurationData;
    public SSOPluginInfo ssoPluginInfo;

    @Override
    public int getConfigurationVersion() {
        return this.configurationData.getVersion();
    }

    @Override
    public V3SupportInfo migrateToNewerModelVersion() {
        V3SupportInfo migratedSupportInfo = new V3SupportInfo();

        migratedSupportInfo.configurationData = this.configurationData.migrateToNewerModelVersion();
        migratedSupportInfo.ssoPluginInfo = this.ssoPluginInfo;

        return migratedSupportInfo;
    }
}
