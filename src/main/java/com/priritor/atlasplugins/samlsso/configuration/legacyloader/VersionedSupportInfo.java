/*
 * Contract for support information that reports its configuration version and converts itself
 * forward.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

public interface VersionedSupportInfo {
  int getConfigurationVersion();

  VersionedSupportInfo migrateToNewerModelVersion();
}
