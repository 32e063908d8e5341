/*
 * Wraps a version-3 configuration with plugin info and upgrades the pair to the version-4 form:
 * the configuration is migrated and the plugin info is passed through unchanged.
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
@XmlAccessorType(XmlAccessType.FIELD)
public class V3SupportInfo implements VersionedSupportInfo
{
	private static final Logger logger = LoggerFactory.getLogger(V3SupportInfo.class);
	public V3ConfigurationData configurationData;
	public SSOPluginInfo ssoPluginInfo;
	
	/**
	 * Excluded from XML, so trackers are neither written nor read, and migration does not carry
	 * them into V4SupportInfo.
	 */
	@XmlTransient
    public List<AuthenticationTracker> trackers = new ArrayList<AuthenticationTracker>();

	/**
	 * Delegates to the configuration, which always reports 3, and throws NullPointerException when
	 * configurationData is null.
	 */
	@Override
	public int getConfigurationVersion() 
	{	
		return configurationData.getVersion();
	}

	@Override
	public V4SupportInfo migrateToNewerModelVersion()
	{
		V4SupportInfo migratedSupportInfo = new V4SupportInfo();
		migratedSupportInfo.configurationData = configurationData.migrateToNewerModelVersion();
		migratedSupportInfo.ssoPluginInfo = ssoPluginInfo;
		return migratedSupportInfo;
	}
}
