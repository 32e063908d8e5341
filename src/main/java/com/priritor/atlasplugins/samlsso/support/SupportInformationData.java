/*
 * Read-only holder for everything the support-information endpoint returns: the configuration,
 * plugin info, the requested authentication trackers and the authenticator class name. Each getter
 * is marked @JsonProperty, so Jackson writes the four fields under the getter names. The
 * constructor stores the references exactly as given, so later changes to the caller's tracker
 * list show up in the output.
 */
package com.priritor.atlasplugins.samlsso.support;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class SupportInformationData
{
	private final ConfigurationData configurationData;
	private final SSOPluginInfo     pluginInfo;
	private final List<AuthenticationTracker>    authenticationTrackers;
	private final String                         authenticatorClass;

	public SupportInformationData (ConfigurationData configurationData,
								   SSOPluginInfo pluginInfo,
								   List<AuthenticationTracker> authenticationTrackers,
								   String authenticatorClass) {

		this.configurationData    = configurationData;
		this.pluginInfo           = pluginInfo;
		this.authenticationTrackers    = authenticationTrackers;
		this.authenticatorClass   = authenticatorClass;
	}

	@JsonProperty
	public ConfigurationData getConfigurationData ()
	{
		return configurationData;
	}

	@JsonProperty
	public SSOPluginInfo getPluginInfo ()
	{
		return pluginInfo;
	}

	@JsonProperty
	public List<AuthenticationTracker> getAuthenticationTrackers () {

		return authenticationTrackers;
	}

	@JsonProperty
	public String getAuthenticatorClass () {

		return authenticatorClass;
	}
}
