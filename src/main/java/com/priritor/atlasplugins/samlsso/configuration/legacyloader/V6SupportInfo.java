/*
 * Wraps version 6 configuration data and plugin information for XML binding, and migrates both
 * into a V7SupportInfo.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class V6SupportInfo implements VersionedSupportInfo {

    public V6ConfigurationData configurationData;
    public SSOPluginInfo ssoPluginInfo;

    @XmlTransient
    public List<AuthenticationTracker> trackers = new ArrayList<>();

    /**
     * Reads the version from configurationData, so it throws if that field is null.
     */
    @Override
    public int getConfigurationVersion() {
        return configurationData.getVersion();
    }

    /**
     * Migrates only the configuration data and carries ssoPluginInfo over unchanged; trackers are
     * excluded from XML and are not passed to the V7 object.
     */
    @Override
    public VersionedSupportInfo migrateToNewerModelVersion() {
        V7SupportInfo migratedSupportInfo = new V7SupportInfo();
        migratedSupportInfo.configurationData = configurationData.migrateToNewerModelVersion();
        migratedSupportInfo.ssoPluginInfo = ssoPluginInfo;
        return migratedSupportInfo;
    }
}
