package com.priritor.atlasplugins.samlsso;

public interface PluginConfigurationListener {

	public abstract void configurationUpdated();

}
