/*
 * Bundles version 5 configuration data with plugin information as a JAXB root element, and
 * upgrades to V6SupportInfo by delegating the configuration's own migration.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class V5SupportInfo implements VersionedSupportInfo {

    private static final Logger logger = LoggerFactory.getLogger(V5SupportInfo.class);

    public V5ConfigurationData configurationData;
    public SSOPluginInfo ssoPluginInfo;

    /**
     * Left out of XML marshalling, and not carried into V6SupportInfo by the migration below.
     */
    @XmlTransient
    public List<AuthenticationTracker> trackers = new ArrayList<>();

    public V5SupportInfo() {
    }

    /**
     * Reads the version from configurationData, which must be non-null here.
     */
    @Override
    public int getConfigurationVersion() {
        return configurationData.getVersion();
    }

    @Override
    public V6SupportInfo migrateToNewerModelVersion() {
        final V6SupportInfo newer = new V6SupportInfo();
        newer.configurationData = configurationData.migrateToNewerModelVersion();
        // Passed on by reference, not copied.
        newer.ssoPluginInfo = ssoPluginInfo;
        return newer;
    }


}
