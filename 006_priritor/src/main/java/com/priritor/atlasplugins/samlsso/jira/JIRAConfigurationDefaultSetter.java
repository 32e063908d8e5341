/*
 * Fills Jira-specific fallbacks into configuration data before the shared defaults run. Non-SSO
 * destinations, non-SSO user agents and the enablement group each take their JIRADefaults value
 * when null or blank. The IdP overload adds nothing of its own.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRAConfigurationDefaultSetter extends ConfigurationDefaultSetter {

	private static final Logger logger = LoggerFactory
			.getLogger(JIRAConfigurationDefaultSetter.class);

	@Override
	public void addDefaults(ConfigurationData configurationData) {
		// Whitespace-only counts as missing, so a value of "  " is replaced just like null.
		if (configurationData.nonSsoDestinations == null
				|| configurationData.nonSsoDestinations.trim().isEmpty()) {
			logger.info("Setting nonSsoDestinations to default {}",
					JIRADefaults.NON_SSO_DESTINATIONS);
			configurationData.nonSsoDestinations = JIRADefaults.NON_SSO_DESTINATIONS;
		}
		if (configurationData.nonSsoUserAgents == null
				|| configurationData.nonSsoUserAgents.trim().isEmpty()) {
			logger.info("Setting nonSsoUserAgents to default {}",
					JIRADefaults.NON_SSO_USER_AGENTS);
			configurationData.nonSsoUserAgents = JIRADefaults.NON_SSO_USER_AGENTS;
		}

		if (configurationData.userGroupForEnablement == null
				|| configurationData.userGroupForEnablement.trim().isEmpty()) {
			logger.info("Setting user group for enablement to {}",
					JIRADefaults.GROUP_FOR_ENABLEMENT);
			configurationData.userGroupForEnablement = JIRADefaults.GROUP_FOR_ENABLEMENT;
		}
		// The superclass runs last, so it already sees the Jira values in these three fields.
		super.addDefaults(configurationData);
	}

	@Override
	public void addDefaults(IdpConfiguration idpConfig) {
		super.addDefaults(idpConfig);
	}

}
