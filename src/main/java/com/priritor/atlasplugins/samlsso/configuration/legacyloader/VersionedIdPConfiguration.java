/*
 * Contract for identity provider settings that can convert themselves to a newer model.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

public interface VersionedIdPConfiguration {
  VersionedIdPConfiguration migrateToNewerModelVersion();
}
