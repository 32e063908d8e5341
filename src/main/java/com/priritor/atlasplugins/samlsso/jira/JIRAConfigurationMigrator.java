/*
 * Upgrades a stored configuration whose enforced-SSO URL list still equals the older default to
 * the current default, which adds the root path and the mobile servlet. Any other value, including
 * null or a customized list, stays as it is, and the same object is changed and returned.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRAConfigurationMigrator extends ConfigurationMigrator {
	private static final Logger logger = LoggerFactory.getLogger(JIRAConfigurationMigrator.class);

	public static final String OLD_ENFORCE_SSO_URLS = "/default.jsp,/secure/Dashboard.jspa,/secure/MyJiraHome.jspa";

	@Override
	public ConfigurationData migrateSpecific(ConfigurationData configData) {
		// Objects.equals handles null and needs an exact match, so a list that differs only in
		// order or spacing is not migrated.
		if (Objects.equals(configData.enforceSsoDestinations, OLD_ENFORCE_SSO_URLS)) {
			logger.warn("Updating enforceSSODestinations to {}", JIRADefaults.ENFORCE_SSO_URLS);
			configData.enforceSsoDestinations = JIRADefaults.ENFORCE_SSO_URLS;
		}
		return configData;
	}
}
