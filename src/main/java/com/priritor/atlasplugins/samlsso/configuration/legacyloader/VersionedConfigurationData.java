/*
 * Contract for versioned configuration data models, letting the loader read the version, step the
 * data forward and supply missing metadata.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

public interface VersionedConfigurationData {
  int getVersion();

  /**
   * Returning null means no newer model exists.
   */
  VersionedConfigurationData migrateToNewerModelVersion();

  MetadataInformation getMetadataInformation();

  void setMetadataInformation(MetadataInformationImpl metadataInformation);
}
