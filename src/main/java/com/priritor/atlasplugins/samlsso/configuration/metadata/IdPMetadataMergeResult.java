package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;

import jakarta.annotation.Nonnull;

/**
 * Result of merging the data from the metadata of an IdP into the
 * configuration of that IdP. Contains the merged SAML IdP configuration and
 * a flag if anything changed in the IdP configuration that can be updated
 * from metadata.
 */
public class IdPMetadataMergeResult {

    private final SamlIdpConfigurationData idpConfigurationData;
    private final boolean changed;

    /**
     * Both values are fixed at construction. The configuration is held by reference, so later
     * edits to that object show through getIdpConfigurationData().
     */
    public IdPMetadataMergeResult(@Nonnull SamlIdpConfigurationData idpConfigurationData, boolean changed) {
        this.idpConfigurationData = idpConfigurationData;
        this.changed = changed;
    }

    public SamlIdpConfigurationData getIdpConfigurationData() {
        return idpConfigurationData;
    }

    public boolean isChanged() {
        return changed;
    }
}
