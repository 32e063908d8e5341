/*
 * Contract for an IdP configuration model that can migrate itself one version forward.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

public interface VersionedIdPConfiguration {
    public VersionedIdPConfiguration migrateToNewerModelVersion();
}
