/*
 * Bundles version-4 configuration data with plugin information as a JAXB root element, so a stored
 * support snapshot can be read and then upgraded to the version-5 model through
 * migrateToNewerModelVersion.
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
public class V4SupportInfo implements VersionedSupportInfo{
    private static final Logger logger = LoggerFactory.getLogger(V4SupportInfo.class);

    public V4ConfigurationData configurationData;
    public SSOPluginInfo ssoPluginInfo;

    /**
     * Excluded from XML binding, so trackers are neither read nor written with this object, and
     * migration does not carry them into V5SupportInfo.
     */
    @XmlTransient
    public List<AuthenticationTracker> trackers=new ArrayList<>();

    /**
     * Reads the version from configurationData, so it throws NullPointerException when no
     * configuration data was loaded.
     */
    @Override
    public int getConfigurationVersion() {
        return this.configurationData.getVersion();
    }

    @Override
    public V5SupportInfo migrateToNewerModelVersion() {
        V5SupportInfo v5SupportInfo=new V5SupportInfo();

        v5SupportInfo.configurationData = this.configurationData.migrateToNewerModelVersion();
        v5SupportInfo.ssoPluginInfo = this.ssoPluginInfo;

        return v5SupportInfo;
    }
}
