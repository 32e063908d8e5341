/*
 * Contract for versioned configuration data: report its version, migrate one step to the next
 * model, and get or set its metadata information.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

public interface VersionedConfigurationData {
    int getVersion();

    VersionedConfigurationData migrateToNewerModelVersion();

    MetadataInformation getMetadataInformation();

    void setMetadataInformation(MetadataInformation metadataInformation);
}
