/*
 * Bundles a version 3 configuration with plugin information and authentication trackers.
 * migrateToNewerModelVersion produces a V4SupportInfo by migrating the configuration and passing
 * the plugin information on.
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

/**
 * This class contains the data that make up the version 3 support info.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class V3SupportInfo implements VersionedSupportInfo {

	private static final Logger logger = LoggerFactory.getLogger(V3SupportInfo.class);

	public V3SupportInfo() {

	}

	public V3ConfigurationData configurationData;
	public SSOPluginInfo ssoPluginInfo;
	/**
	 * Marked transient, so it is left out of XML output. It is also not carried into the migrated
	 * V4 object.
	 */
	@XmlTransient
	public List<AuthenticationTracker> trackers = new ArrayList<>();

	@Override
	public int getConfigurationVersion() {
		return configurationData.getVersion();
	}

	@Override
	public V4SupportInfo migrateToNewerModelVersion() {
		V4SupportInfo migratedSupportInfo = new V4SupportInfo();
		migratedSupportInfo.configurationData = configurationData.migrateToNewerModelVersion();
		migratedSupportInfo.ssoPluginInfo = this.ssoPluginInfo;
		return migratedSupportInfo;
	}

}
