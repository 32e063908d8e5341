/*
 * Wraps version 1 configuration data with plugin info so a stored support bundle can be upgraded
 * one model version at a time. getConfigurationVersion reports the wrapped data's version, and
 * migration produces a V2SupportInfo.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class V1SupportInfo implements VersionedSupportInfo {

    public V1ConfigurationData configurationData;
    public SSOPluginInfo ssoPluginInfo;

    @Override
    public int getConfigurationVersion() {
        return this.configurationData.getVersion();
    }

    @Override
    public V2SupportInfo migrateToNewerModelVersion() {
        V2SupportInfo migratedSupportInfo = new V2SupportInfo();

        // Only the configuration data is converted; ssoPluginInfo is passed to the V2 wrapper as
        // the same object.
        migratedSupportInfo.configurationData = this.configurationData.migrateToNewerModelVersion();
        migratedSupportInfo.ssoPluginInfo = this.ssoPluginInfo;

        return migratedSupportInfo;
    }
}
