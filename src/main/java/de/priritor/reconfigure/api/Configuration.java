package de.priritor.reconfigure.api;

/**
 * Marks a plugin's configuration that the configuration UI loads and saves through its {@link ConfigurationService}.
 */
public interface Configuration {
}
