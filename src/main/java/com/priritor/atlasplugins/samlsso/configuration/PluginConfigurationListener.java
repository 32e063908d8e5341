/*
 * Callback interface: implementers must handle configuration updates; handling cleared
 * configuration is optional.
 */
package com.priritor.atlasplugins.samlsso.configuration;

public interface PluginConfigurationListener {

	public abstract void configurationUpdated();

	/**
	 * Empty default lets implementers ignore clearing without overriding it.
	 */
	default void configurationCleared() {
	}

}
