/*
 * Pairs the version-1 configuration with plugin info as the version-1 support-info document, bound
 * to XML through its public fields. Migration builds a V2SupportInfo holding the migrated
 * configuration and the same plugin info reference.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class V1SupportInfo implements VersionedSupportInfo
{
	public V1ConfigurationData configurationData;
	public SSOPluginInfo ssoPluginInfo;

	@Override
	public int getConfigurationVersion()
	{
		// Requires configurationData to be non-null; for this class the result is always 1.
		return configurationData.getVersion();
	}

	@Override
	public V2SupportInfo migrateToNewerModelVersion()
	{
		final V2SupportInfo migratedSupportInfo = new V2SupportInfo();
		migratedSupportInfo.configurationData = configurationData.migrateToNewerModelVersion();
		migratedSupportInfo.ssoPluginInfo = ssoPluginInfo;
		return migratedSupportInfo;
	}
}
