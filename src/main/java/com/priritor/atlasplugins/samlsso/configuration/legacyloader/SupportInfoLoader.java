/*
 * Parses a support-info XML stream saved under a given model version and upgrades it step by step
 * to V7SupportInfo. A static table maps versions 1 to 7 to the class the XML is bound to. load
 * picks that class and parses with XMLLoader, then migrate follows each model's
 * migrateToNewerModelVersion until one returns null. An unknown version or a parse failure is
 * logged and yields null.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.atlasplugins.samlsso.XMLLoader;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportInfoLoader
{
	private static final Logger logger = LoggerFactory.getLogger(SupportInfoLoader.class);
	/**
	 * Filled once in the static block and only read afterwards; a version with no entry, such as 0
	 * or 8, makes load return null without touching the stream.
	 */
	private static final Map<Integer, Class<? extends VersionedSupportInfo>> supportInfoClasses = new HashMap<>();

	static
	{
		supportInfoClasses.put(1, V1SupportInfo.class);
		supportInfoClasses.put(2, V2SupportInfo.class);
		supportInfoClasses.put(3, V3SupportInfo.class);
		supportInfoClasses.put(4, V4SupportInfo.class);
		supportInfoClasses.put(5, V5SupportInfo.class);
		supportInfoClasses.put(6, V6SupportInfo.class);
		supportInfoClasses.put(7, V7SupportInfo.class);
	}

	/**
	 * Its migrate method returns null, so passed through migrate it comes back unchanged; its
	 * version is read from the configuration data's version field.
	 */
	@XmlRootElement
	public static class SupportInfoVersion implements VersionedSupportInfo
	{
		public XmlConfigurationDataLoader.ConfigurationDataVersion configurationData;

		@Override
		public int getConfigurationVersion()
		{
			return configurationData.version;
		}

		@Override
		public VersionedSupportInfo migrateToNewerModelVersion()
		{
			return null;
		}
	}

	public V7SupportInfo load(final InputStream inputStream, final int version)
	{
		if(!supportInfoClasses.containsKey(version))
		{
			logger.error("Could not load support info. Invalid support info version.");
			return null;
		}

		final Class<? extends VersionedSupportInfo> supportInfoClass = supportInfoClasses.get(version);

		try
		{
			final VersionedSupportInfo parsedSupportInfo = XMLLoader.load(inputStream, supportInfoClass);
			return migrateToLatestVersion(parsedSupportInfo);
		}
		catch(final XMLLoader.XMLLoadFailedException e)
		{
			logger.error("Could not parse support info", e);
		}
		return null;
	}

	private V7SupportInfo migrateToLatestVersion(final VersionedSupportInfo supportInfo)
	{
		// The cast holds only when the chain ends in a V7SupportInfo; any other final type throws
		// ClassCastException here.
		return (V7SupportInfo) migrate(supportInfo);
	}

	/**
	 * this runs all necessary conversions recursively from {@code supportInfo} up to the latest version.
	 */
	private VersionedSupportInfo migrate(final VersionedSupportInfo supportInfo)
	{
		final VersionedSupportInfo migratedSupportInfo = supportInfo.migrateToNewerModelVersion();
		if(migratedSupportInfo == null)
		{
			return supportInfo;
		}

		return migrate(migratedSupportInfo);
	}
}
