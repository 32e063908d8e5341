/*
 * Keeps the plugin's SSO configuration as one ConfigurationData object, saved as a single XML
 * string in the global plugin settings. On construction it loads that XML. When no XML is stored
 * yet, it builds a new object, fills in defaults, runs the migrator against the same settings and
 * stores the result. Updates pass through validation, defaulting, IdP renumbering, storing and
 * then listener notification, in that order. Getters read the current object, and the IdP and
 * whole-configuration getters return clones rather than the held instances.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.loader.ConfigurationDataLoader;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class PluginConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(PluginConfiguration.class);

	private final PluginSettings pluginSettings;
	private final LicenseChecker licenseChecker;
	private final ConfigurationValidator configurationValidator;
	private final ConfigurationDefaultSetter configurationDefaultSetter;
	private final ConfigurationMigrator configurationMigrator;
	/**
	 * Replaced as a whole by load() and update() rather than edited field by field here. Every
	 * getter reads whichever object is current at the time of the call.
	 */
	protected ConfigurationData configurationData;
	/**
	 * A plain ArrayList with no synchronization. addListener keeps it free of entries that are
	 * equal to each other.
	 */
	private final Collection<PluginConfigurationListener> configurationListeners;

	public PluginConfiguration(final UserManager userManager, final PluginSettingsFactory pluginSettingsFactory,
							   final TransactionTemplate transactionTemplate, final LicenseChecker licenseChecker,
							   ConfigurationValidator configurationValidator, ConfigurationDefaultSetter configurationDefaultSetter,
							   ConfigurationMigrator configurationMigrator) {
		// Global settings, so a single configuration serves the whole instance rather than one per
		// project or space.
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.configurationValidator = configurationValidator;
		this.configurationDefaultSetter = configurationDefaultSetter;
		this.configurationMigrator = configurationMigrator;
		this.licenseChecker = licenseChecker;
		this.configurationListeners = new ArrayList<PluginConfigurationListener>();
		// Loading inside the constructor means configurationData is already set when any getter is
		// first called.
		load();
	}

	public void load() {
		logger.info("Loading Configuration");

		// This key holds the entire configuration as marshalled XML, and the cast expects a String
		// to be stored under it.
		String xmlString = (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:xmlConfiguration");

		if (xmlString == null) {
			logger.warn("no XML configuration stored, creating a new one");
			configurationData = new ConfigurationData();
			configurationDefaultSetter.addDefaults(configurationData);
			// Defaults are applied before migration. The migrator gets the raw settings and may
			// return a different object, which is why the result is assigned back.
			configurationData = configurationMigrator.migrate(pluginSettings, configurationData);
			// Persisting the new configuration here means the next load() finds XML and takes the
			// else branch instead of rebuilding.
			store();
		} else {
			logger.debug("Loading configuration from {}", xmlString);
			// Stored XML is used as it is, with no defaults or migration applied on this path.
			configurationData = load(xmlString);
		}
	}

	/**
	 * Parses only and returns a new object without touching the held configuration; load() is what
	 * assigns it.
	 */
	public ConfigurationData load(String xmlString) {
		StringReader stringReader = new StringReader(xmlString);
		ConfigurationData config = JAXB.unmarshal(ConfigurationDataLoader.secureSource(new InputSource(stringReader)), ConfigurationData.class);

		return config;
	}

	public String getXml() {
		StringWriter stringWriter = new StringWriter();
		JAXB.marshal(configurationData, stringWriter);
		String xmlString = stringWriter.toString();
		return xmlString;
	}

	public void store() {
		String xmlString = getXml();
		logger.debug("Storing configuration to {}", xmlString);
		pluginSettings.put("com.priritor.atlasplugins.samlsso:xmlConfiguration", xmlString);
	}

	public boolean update(ConfigurationData newConfig) {
		// Validation runs before any change, so an invalid config leaves both the held object and
		// the stored XML untouched.
		List<String> validationMessages = configurationValidator.validate(newConfig);
		if (validationMessages.isEmpty()) {
			// Defaults and renumbering change the caller's own object, which then becomes the held
			// configuration without a copy.
			configurationDefaultSetter.addDefaults(newConfig);
			renumberIdps(newConfig);
			configurationData = newConfig;
			store();
			// Listeners are notified only after the new XML has been written to the settings.
			fireConfigurationUpdated();
			return true;
		} else {
			logger.warn("New config is not valid ");
			for (String msg : validationMessages) {
				logger.error(msg);
			}
			return false;
		}
	}

	public boolean isEnableIdPSelection() {
		return configurationData.enableIdPSelection;
	}

	public boolean isOverrideLoginUrl() {
		return configurationData.overrideLoginUrl;
	}

	public boolean isOverrideLogoutUrl() {
		return configurationData.overrideLogoutUrl;
	}

	public boolean isRedirectDashboardUrl() {
		return configurationData.redirectDashboardUrl;
	}

	public boolean isEnableUserForLogin() {
		return configurationData.enableUserForLogin;
	}

	public String getUserGroupForEnablement() {
		return configurationData.userGroupForEnablement;
	}

	public boolean isRedirectWithPOST() {
		return configurationData.redirectWithPOST;
	}

	public boolean isRedirectServiceDeskLogin() {
		return configurationData.redirectServiceDeskLogin;
	}

	public String getDefaultRedirectUrl() {
		return configurationData.defaultRedirectUrl;
	}

	public String getLogoutUrl() {
		// An empty string counts the same as null, so a logoutUrl of "" yields null here and false
		// from isCustomLogoutUrl.
		if (configurationData.logoutUrl == null || configurationData.logoutUrl.isEmpty()) {
			return null;
		}
		return configurationData.logoutUrl;
	}

	public boolean isCustomLogoutUrl() {
		return !(configurationData.logoutUrl == null || configurationData.logoutUrl.isEmpty());
	}

	public String getGroupsToAddUserTo() {
		return configurationData.groupsToAddUserTo;
	}

	public List<String> getGroupsToAddUserToList() {
		// Each list getter splits the raw string again on every call through Utils.splitString, so
		// no list is cached.
		return Utils.splitString(getGroupsToAddUserTo());
	}

	public String getNonSsoUserAgents() {
		return configurationData.nonSsoUserAgents;
	}

	public List<String> getNonSsoUserAgentsList() {
		return Utils.splitString(getNonSsoUserAgents());
	}

	public String getNonSsoDestinations() {
		return configurationData.nonSsoDestinations;
	}

	public List<String> getNonSsoDestinationsList() {
		return Utils.splitString(getNonSsoDestinations());
	}

	public String getEnforceSsoDestinations() {
		return configurationData.enforceSsoDestinations;
	}

	public List<String> getEnforceSsoDestinationsList() {
		return Utils.splitString(getEnforceSsoDestinations());
	}

	public String getLicenseString() {
		return configurationData.licenseString;
	}

	public String getErrorPageTemplate() {
		return configurationData.errorPageTemplate;
	}

	public String getServiceDeskErrorPageTemplate() {
		return configurationData.serviceDeskErrorPageTemplate;
	}

	public String getLoggedOutPageTemplate() {
		return configurationData.loggedOutPageTemplate;
	}

	public String getIdpSelectionPageTemplate() {
		return configurationData.idpSelectionPageTemplate;
	}

	public List<IdpConfiguration> getIdpConfigurations() {
		// Each IdP is cloned into a list sized in advance, so callers can edit the entries without
		// changing the held configuration.
		List<IdpConfiguration> ret = new ArrayList<IdpConfiguration>(configurationData.idpConfigurations.size());
		for (IdpConfiguration current: configurationData.idpConfigurations) {
			ret.add(current.clone());
		}
		return ret;
	}

	public String getLicenseMessage() {
		// With no license checker, the message is null and isLicensed() reports false.
		if (licenseChecker == null) {
			return null;
		} else {
			// Checks the license string stored in this configuration, whereas isLicensed() calls
			// checkLicense() with no argument.
			return licenseChecker.checkOwnLicense(getLicenseString()).getMessage();
		}
	}

	public boolean isLicensed() {
		if (licenseChecker == null) {
			return false;
		} else {
			return licenseChecker.checkLicense().isLicensed();
		}
	}

	/**
	 * ConfigurationListeners will be notified about configuration updates
	**/
	public void addListener(PluginConfigurationListener listener) {
		// contains() compares with equals, so registering an equal listener a second time is
		// skipped rather than doubling its notifications.
		if (!configurationListeners.contains(listener)) {
			configurationListeners.add(listener);
			logger.debug("Added ConfigurationListener");
		} else {
			logger.debug("ConfigurationListener is already registered, skipping.");
		}

		logger.debug("{} ConfigurationListeners are registered", configurationListeners.size());
	}

	/**
	 * Removes a ConfigurationListener so it is no longer notified about configuration updates
	**/
	public void removeListener(PluginConfigurationListener listener) {
		configurationListeners.remove(listener);
	}

	/**
	 * Notify all listeners about a configuration update
	**/
	protected void fireConfigurationUpdated() {
		// Iterates the live ArrayList, so a listener that adds or removes listeners during this
		// loop would make the iterator throw ConcurrentModificationException.
		for (PluginConfigurationListener listener: configurationListeners) {
			listener.configurationUpdated();
		}
	}

	/**
	 * Returns a copy of the ConfigurationData
	 */
	public ConfigurationData getConfigurationData() {
		return configurationData.clone();
	}

	/**
	 * Returns the configuration as XML
	 */
	public String getConfigurationDataAsXml() {
		StringWriter writer = new StringWriter();
		JAXB.marshal(configurationData, writer);
		return writer.toString();
	}

	/**
	 * Validates a configuration and returns error messages.
	 *
	 * @return List of error messages
	 */
	public List<String> validate(ConfigurationData configTransfer) {
		return configurationValidator.validate(configTransfer);
	}

	public void addDefaults(ConfigurationData configurationData) {
		configurationDefaultSetter.addDefaults(configurationData);
	}

	/**
	 * Makes sure that IdP ids have no gaps.
	 */
	public void renumberIdps(ConfigurationData configurationData) {
		// Ids start at 1 and follow list order. For example, IdPs with ids 1, 3 and null become 1,
		// 2 and 3, with the second and third logged as renumbered.
		int newIndex = 1;
		for (IdpConfiguration current: configurationData.idpConfigurations) {
			Integer currentId = current.getId();
			// The null check comes first, because comparing a null Integer with the int newIndex
			// would unbox it and throw NullPointerException.
			if (currentId == null || currentId != newIndex) {
				current.setId(newIndex);
				logger.info("Renumbering IdP, setting id from {} to {}", currentId, newIndex);
			} else {
				logger.debug("Keeping IdP id {}", currentId);
			}
			newIndex++;
		}
	}
}
