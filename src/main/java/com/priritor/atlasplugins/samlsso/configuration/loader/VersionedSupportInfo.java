/*
 * Contract for support data that reports its configuration version and migrates itself one version
 * forward.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

public interface VersionedSupportInfo {
    int getConfigurationVersion();

    VersionedSupportInfo migrateToNewerModelVersion();
}
