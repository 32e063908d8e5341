/*
 * Turns stored XML configuration of a known model version into version 7 data. load first reads
 * only the version number and uses it to pick a class from a static version-to-class table. It
 * then parses the full XML with that class and supplies empty metadata if none was present. Next
 * it migrates the data one model at a time until no newer model comes back. Last, it strips blank
 * entries from three string lists.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.atlasplugins.samlsso.XMLLoader;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlConfigurationDataLoader {
  private static final Logger logger = LoggerFactory.getLogger(XmlConfigurationDataLoader.class);

  /**
   * Keys are the version numbers 1 through 7 as read from the XML.
   */
  private static final Map<Integer, Class<? extends VersionedConfigurationData>> configurationDataClasses = new HashMap<>();

  static {
    configurationDataClasses.put(1, V1ConfigurationData.class);
    configurationDataClasses.put(2, V2ConfigurationData.class);
    configurationDataClasses.put(3, V3ConfigurationData.class);
    configurationDataClasses.put(4, V4ConfigurationData.class);
    configurationDataClasses.put(5, V5ConfigurationData.class);
    configurationDataClasses.put(6, V6ConfigurationData.class);
    configurationDataClasses.put(7, V7ConfigurationData.class);

  }

  public V7ConfigurationData load(String xmlString) {

    // The first pass parses the string into the small ConfigurationDataVersion holder only to
    // learn which class the second, full parse of the same string needs.
    ConfigurationDataVersion loadedConfigData = XMLLoader.load(xmlString, ConfigurationDataVersion.class);

    Class<? extends VersionedConfigurationData> configurationDataClass = configurationDataClasses.get(loadedConfigData.version);

    VersionedConfigurationData parsedConfigurationData = XMLLoader.load(xmlString, configurationDataClass);

    // Fills absent metadata with an empty MetadataInformationImpl before migration.
    if (parsedConfigurationData.getMetadataInformation() == null) {
      parsedConfigurationData.setMetadataInformation(new MetadataInformationImpl());
    }
    V7ConfigurationData migrated = migrateToLatestVersion(parsedConfigurationData);

    return cleanup(migrated);
  }

  /**
   * The cast holds only when the migration chain ends on V7ConfigurationData; public, so already
   * parsed data can be brought to the latest model without load.
   */
  public V7ConfigurationData migrateToLatestVersion(VersionedConfigurationData configurationData) {
    return (V7ConfigurationData) migrate(configurationData);
  }

  /**
   * Recursion applies one step per call and stops when a step returns null. If V5 data steps to
   * V6, then to V7, and V7 returns null, the V7 object is the result.
   */
  private VersionedConfigurationData migrate(VersionedConfigurationData configurationData) {
    VersionedConfigurationData migratedConfigurationData = configurationData.migrateToNewerModelVersion();
    if (migratedConfigurationData == null) {
      return configurationData;
    } else {
      return migrate(migratedConfigurationData);
    }
  }

  /**
   * Each list is cleaned in place, and a warning is logged only when its size shrank, meaning at
   * least one blank entry was removed.
   */
  private V7ConfigurationData cleanup(V7ConfigurationData configurationData) {
    int sizeBefore = configurationData.nonSsoDestinations.size();
    cleanEmpty(configurationData.nonSsoDestinations);
    if (configurationData.nonSsoDestinations.size() < sizeBefore) {
      logger.warn("Removed empty nonSsoDestinations");
    }
    sizeBefore = configurationData.enforceSsoDestinations.size();
    cleanEmpty(configurationData.enforceSsoDestinations);
    if (configurationData.enforceSsoDestinations.size() < sizeBefore) {
      logger.warn("Removed empty enforceSsoDestinations");
    }
    sizeBefore = configurationData.nonSsoUserAgents.size();
    cleanEmpty(configurationData.nonSsoUserAgents);
    if (configurationData.nonSsoUserAgents.size() < sizeBefore) {
      logger.warn("Removed empty nonSsoUserAgents");
    }
    return configurationData;
  }

  /**
   * Keeps entries whose trimmed text is non-empty, in order, e.g. ["a", "  ", ""] becomes ["a"].
   * Rewrites the same list via clear and addAll, so the list must be mutable and hold no null
   * entries, since trim on null throws.
   */
  private void cleanEmpty(List<String> list) {
    List<String> tempList = new ArrayList<>(list.size());
    for (String value : list) {
      if (!value.trim().isEmpty()) {
        tempList.add(value);
      }
    }
    list.clear();
    list.addAll(tempList);
  }

  public static class ConfigurationDataVersion {
    // stays 1 when the xml has no version element
    public int version = 1;
  }
}
