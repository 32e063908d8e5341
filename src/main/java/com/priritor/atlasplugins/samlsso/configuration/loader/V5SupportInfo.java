/*
 * Wraps a v5 configuration snapshot and plugin information as a JAXB root element. It upgrades by
 * migrating the configuration data one step and placing the result in a new SupportInfo, together
 * with the same plugin info object.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.servlet.SupportInfo;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class V5SupportInfo implements VersionedSupportInfo {
    private static final Logger logger = LoggerFactory.getLogger(V5SupportInfo.class);

    public V5ConfigurationData configurationData;
    public SSOPluginInfo ssoPluginInfo;

    /**
     * Excluded from XML binding, and not carried into the migrated SupportInfo.
     */
    @XmlTransient
    public List<AuthenticationTracker> trackers = new ArrayList<AuthenticationTracker>();

    /**
     * Reads the version from configurationData, which must be set; otherwise this throws
     * NullPointerException.
     */
    @Override
    public int getConfigurationVersion() {
        return this.configurationData.getVersion();
    }

    @Override
    public VersionedSupportInfo migrateToNewerModelVersion() {
        SupportInfo migratedSupportInfo = new SupportInfo();
        migratedSupportInfo.configurationData = this.configurationData.migrateToNewerModelVersion();
        migratedSupportInfo.ssoPluginInfo = this.ssoPluginInfo;
        return migratedSupportInfo;
    }
}
