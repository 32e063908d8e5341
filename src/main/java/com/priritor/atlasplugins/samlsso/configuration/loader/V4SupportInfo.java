/*
 * Holds version-4 support data (configuration data, plugin info and trackers kept out of XML) and
 * upgrades it to the version-5 form. The version is read from the nested configuration data, and
 * migration hands the configuration upgrade to that data's own migration.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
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
@XmlAccessorType(value = XmlAccessType.FIELD)
public class V4SupportInfo implements VersionedSupportInfo {

    /*
     * Logging object.
     */
    private static final Logger logger = LoggerFactory.getLogger(V4SupportInfo.class);

    public V4ConfigurationData   configurationData;
    public SSOPluginInfo         ssoPluginInfo;

    /**
     * Left out of JAXB marshalling, and migrateToNewerModelVersion does not copy it into the
     * result.
     */
    @XmlTransient
    public List<AuthenticationTracker> trackers = new ArrayList<AuthenticationTracker>();

    /*
     * (non-Javadoc)
     *
     * @see com.priritor.atlasplugins.samlsso.configuration.loader.VersionedSupportInfo#getConfigurationVersion()
     */
    @Override
    public int getConfigurationVersion() {
        // configurationData must be set first; a null value throws NullPointerException.
        return this.configurationData.getVersion();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.priritor.atlasplugins.samlsso.configuration.loader.VersionedSupportInfo#migrateToNewerModelVersion()
     */
    @Override
    public V5SupportInfo migrateToNewerModelVersion() {
        V5SupportInfo migratedSupportInfo = new V5SupportInfo();
        // The nested configuration data must be non-null here too.
        migratedSupportInfo.configurationData = this.configurationData.migrateToNewerModelVersion();
        // The same SSOPluginInfo object is shared by both instances, not copied.
        migratedSupportInfo.ssoPluginInfo = this.ssoPluginInfo;
        return migratedSupportInfo;
    }

}
