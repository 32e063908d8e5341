package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.HostProduct;

import jakarta.annotation.Nonnull;

/**
 * Reads a stored JSON configuration of any supported version into the current model.
 */
public interface ConfigurationLoader {

    ConfigurationData load(@Nonnull String jsonData, @Nonnull HostProduct hostProduct) throws ConfigurationLoadException;
}
