/*
 * Keeps the plugin's active single sign-on configuration in memory, loads it from the global
 * plugin settings and writes it back there as JSON. When the PluginEnabledEvent for this plugin's
 * own key arrives, the instance unregisters from the event publisher and runs load() once. load()
 * takes the newest stored JSON version; failing that, it migrates the newest XML version to JSON;
 * failing that, it builds a default configuration with a fresh certificate. Loading a
 * ConfigurationData rebuilds the running IdP configurations by protocol type and reruns
 * validation, while update() validates first, then swaps, stores, notifies listeners and writes an
 * audit entry. Most other methods read one field of the current ConfigurationData.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.XmlConfigurationDataLoader;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.PluginProperties;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertUtilException;
import de.priritor.commons.cert.api.CertificateAndKey;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.UserSyncService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only supply getHostProduct(); loading, storing, certificates and listener handling
 * are shared here.
 */
public abstract class RunningConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(RunningConfiguration.class);

	/**
	 * Base name passed to ConfigurationData.getPluginSettingsKey, either with a version number
	 * (the stored versions that load() searches) or without one (the key that store() and clear()
	 * use).
	 */
	private static final String JSON_CONFIGURATION = "jsonConfiguration";

	/**
	 * Global settings created once in the constructor; every read and write of stored
	 * configuration goes through this object.
	 */
	private final PluginSettings pluginSettings;
	private final LicenseChecker licenseChecker;
	private final EventPublisher eventPublisher;
	private final ConfigurationDataValidator configurationValidator;
	private final ConfigurationDefaultSetter configurationDefaultSetter;
	private final CertUtil certUtil;
	private final ApplicationProperties applicationProperties;
	private final JsonConfigurationLoader jsonConfigurationLoader;
	private final CrowdDirectoryService crowdDirectoryService;

	private final AtlasUserAdapter atlasUserAdapter;

	private final AuditLogService auditLogService;

	/**
	 * The display text is for showing the choice to users; isEnableIdPSelection and
	 * isEnableIdPSelectionByEmailAddress test for SELECTIONPAGE and EMAIL, so FIRST makes both of
	 * them return false.
	 */
	public enum IdpSelectionMethod {
		SELECTIONPAGE("IdP Selection Page"), EMAIL("Email Address"), FIRST("Use IdP with lowest weight");

		private final String display;

		IdpSelectionMethod(String display) {
			this.display = display;
		}

		public String getDisplay() {
			return display;
		}
	}

	/**
	 * Held in configurationData and returned unchanged by getOverrideLoggedOutUrlMethod; no logic
	 * here depends on the value.
	 */
	public enum OverrideLoggedOutUrlMethod {
		NO_REDIRECTION("No redirection after logout"), REDIRECT_ALL("Redirect all users after logout"), REDIRECT_SSO_ONLY(
				"Redirect only SSO users after logout");

		private final String display;

		OverrideLoggedOutUrlMethod(String display) {
			this.display = display;
		}

		public String getDisplay() {
			return display;
		}
	}

	/**
	 * Decides the attribute prefix given to SAML running configurations and is passed to the JSON
	 * loader, so it must return a value before the first load.
	 */
	public abstract HostProduct getHostProduct();

	/**
	 * Set only at the end of load(); it stays false if a load throws
	 * ConfigurationRuntimeException.
	 */
	private boolean loaded = false;

	/**
	 * Guards callInitialize so the startup load and listener notification happen once per
	 * instance.
	 */
	private boolean initialized = false;

	/**
	 * Never null; it starts as an empty ConfigurationData so createNewCertificate can read its PEM
	 * fields before the first load.
	 */
	@Nonnull
	private ConfigurationData configurationData = new ConfigurationData();

	/**
	 * Replaced by a new list on each load(ConfigurationData) and in the default branch of load();
	 * update() changes configurationData without rebuilding this list.
	 */
	private List<CommonRunningIdpConfiguration> runningIdPConfigurations = new ArrayList<>();

	/**
	 * Plain list guarded against duplicates by addListener; the fire methods walk it in
	 * registration order.
	 */
	private final Collection<PluginConfigurationListener> configurationListeners;

	/**
	 * Null until the first load completes, and isValid() treats null as invalid; update() does not
	 * write this field.
	 */
	private ValidationResult validationResult;



	/**
	 * Only wires dependencies and registers for events; no configuration is read here, so getters
	 * see the empty initial data until the enable event triggers loading.
	 */
	protected RunningConfiguration(PluginSettingsFactory pluginSettingsFactory, LicenseChecker licenseChecker, ConfigurationDataValidator configurationValidator,
			ConfigurationDefaultSetter configurationDefaultSetter, JsonConfigurationLoader jsonConfigurationLoader,
			SAMLWrapper samlWrapper, ApplicationProperties applicationProperties, EventPublisher eventPublisher,
			CrowdDirectoryService crowdDirectoryService, UserSyncService userSyncService, AtlasUserAdapter atlasUserAdapter, AuditLogService auditLogService) {
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.configurationValidator = configurationValidator;
		this.configurationDefaultSetter = configurationDefaultSetter;
		this.jsonConfigurationLoader = jsonConfigurationLoader;
		this.licenseChecker = licenseChecker;

		this.configurationListeners = new ArrayList<>();
		this.certUtil = samlWrapper.getCertUtil();
		this.applicationProperties = applicationProperties;
		this.eventPublisher = eventPublisher;
		// Without registration, loadConfigurationAfterStartup would never be called and the stored
		// configuration would not be loaded at startup.
		this.eventPublisher.register(this);

		this.crowdDirectoryService = crowdDirectoryService;

		this.atlasUserAdapter = atlasUserAdapter;

		this.auditLogService = auditLogService;
	}

	@EventListener
	public void loadConfigurationAfterStartup(PluginEnabledEvent pluginEnabledEvent) {
		// PluginEnabledEvent is delivered for every plugin, so only the event whose plugin key
		// equals this plugin's "pluginkey" property starts loading; all others are just logged.
		if (Objects.equals(PluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
			logger.debug("Unregistering from EventPublisher");
			// Unregistering first means a later enable event for this plugin no longer reaches the
			// instance, which keeps the initialize path to one run.
			eventPublisher.unregister(this);
			callInitialize();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring PluginEnabledEvent for {}", pluginEnabledEvent.getPlugin().getKey());
			}
		}
	}

	/**
	 * Loads, then tells the listeners already registered so they can pick up the new data; a
	 * second call changes nothing and only warns.
	 */
	private void callInitialize() {
		if (!initialized) {
			initialized = true;
			logger.info("Loading configuration");
			load();
			fireConfigurationUpdated();
		} else {
			logger.warn("Already initialized, this method should have been called only once.");
		}
	}

	@Deprecated
	public Map<String, Long> getWritableDirectories() {
		Map<String, Long> ret = new HashMap<String, Long>();
		for (final Directory dir : crowdDirectoryService.findAllDirectories()) {
			if (dir.getAllowedOperations().contains(OperationType.CREATE_USER) && dir.getAllowedOperations().contains(OperationType.UPDATE_USER)
					&& dir.getAllowedOperations().contains(OperationType.UPDATE_GROUP)) {
				logger.debug("Found writable directory {} {}", dir.getId(), dir.getName());
				ret.put(dir.getName(), dir.getId());
			}
		}
		return ret;
	}

	/**
	 * Walks down one version at a time until a non-empty string is found; called with 7 when only
	 * version 5 is stored, it reads 7, then 6, then 5 and returns version 5. It returns null at
	 * version 1 or for any version of 0 or below.
	 */
	private String loadLatestXmlConfigurationString(final int version) {
		if (version <= 0) {
			return null;
		}
		logger.debug("Trying to load xmlConfiguration v{}", version);
		String xmlString = (String) pluginSettings.get(ConfigurationData.getPluginSettingsKey("xmlConfiguration", version));
		if (xmlString == null || xmlString.isEmpty()) {
			if (version == 1) {
				logger.debug("It seems that there is no older xmlConfiguration");
				return null;
			} else {
				return loadLatestXmlConfigurationString(version - 1);
			}
		} else {
			logger.debug("Found xmlConfiguration v{}", version);
			return xmlString;
		}
	}

	/**
	 * Same downward walk for JSON, but it stops below 7, so with current version N it tries N, N-1
	 * and so on down to 7; empty strings count as missing.
	 */
	private String loadLatestJsonConfigurationString(final int version) {
		if (version < 7) {
			return null;
		}
		logger.debug("Trying to load JSON configuration {}", version);
		String jsonString = (String) pluginSettings.get(ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION, version));
		if (jsonString == null || jsonString.isEmpty()) {

			return loadLatestJsonConfigurationString(version - 1);

		} else {
			logger.debug("Found JSON configuration version {}", version);
			return jsonString;
		}
	}

	/**
	 * Three outcomes in order: the newest JSON found is parsed, else the newest XML up to version
	 * 7 is converted to JSON, else an in-memory default is built.
	 */
	public void load() {
		logger.info("Loading Configuration");
		String jsonString = loadLatestJsonConfigurationString(ConfigurationData.CURRENT_VERSION);
		if (jsonString != null) {
			load(jsonString);
		} else {
			// The XML search starts at 7 because the JSON search never looks below 7, which leaves
			// versions 1 to 7 to the XML format.
			String xmlString = loadLatestXmlConfigurationString(7);
			if (xmlString != null) {
				logger.info("Migrating existing XML-configuration to JSON");
				XmlConfigurationDataLoader xmlLoader = new XmlConfigurationDataLoader();
				V7ConfigurationData v7Data = xmlLoader.load(xmlString);
				String configAsJson;
				try {
					// The converted data is written under the versioned JSON key 7 and load() is
					// called again, which then finds it through the JSON search, since that search
					// reaches down to 7.
					configAsJson = new ObjectMapper().writer().writeValueAsString(v7Data);
					String jsonKey = ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION, 7);
					logger.info("JSON-config has been created from the XML configuration");
					logger.info("Storing json-config at {} and reloading", jsonKey);
					pluginSettings.put(jsonKey, configAsJson);
					load();
				} catch (Exception e) {
					throw new ConfigurationRuntimeException("Reloading existing XML configuration as JSON failed!", e);
				}
			} else {
				logger.info("No JSON or XML configuration found, creating new config");
				// Nothing is stored in this branch; the default lives only in memory until
				// something calls store(). createNewCertificate runs with force false, so a
				// certificate still held in configurationData (for example after clear()) is
				// reused instead of generating one.
				ConfigurationData configData = new ConfigurationData();
				// Need to set defaults cause store strips the defaults away
				configData.version = ConfigurationData.CURRENT_VERSION;
				configurationDefaultSetter.addSamlDefaults(configData, true);
				createNewCertificate(configData, false);

				this.configurationData = configData;
				runningIdPConfigurations = new ArrayList<>();
				validationResult = ValidationResult.create();
			}
		}
		// Reached for every branch that does not throw; in the migration branch it is set by the
		// nested call and again here.
		loaded = true;
	}

	/**
	 * The JSON is parsed for the current host product; a ConfigurationLoadException becomes an
	 * unchecked ConfigurationRuntimeException, so callers see no checked exception.
	 */
	public void load(final @Nonnull String jsonString) {

		try {
			ConfigurationData configData = jsonConfigurationLoader.load(jsonString, getHostProduct());
			load(configData);
		} catch (ConfigurationLoadException e) {
			throw new ConfigurationRuntimeException("Loading JSON-configuration failed!", e);
		}
	}

	public void load(final @Nonnull ConfigurationData configData) {
		logger.info("Configuration Data version: {}", configData.version);
		// Defaults are filled in with the flag false here; load() passes true when it creates a
		// fresh configuration.
		configurationDefaultSetter.addSamlDefaults(configData, false);
		String applicationPrefix;
		// The prefix is only handed to SAML running configurations. An unexpected host logs an
		// error and still loads, using a placeholder prefix.
		switch (getHostProduct()) {
			case JIRA:
				applicationPrefix = "JIRA.PROP.";
				break;
			case CONFLUENCE:
				applicationPrefix = "CONFLUENCE.UD.";
				break;
			case BITBUCKET:
				applicationPrefix = "BITBUCKET.";
				logger.warn("Bitbucket-specific attributes are currently not supported");
				break;
			case BAMBOO:
				applicationPrefix = "BAMBOO.";
				logger.warn("Bamboo-specific attributes are currently not supported");
				break;
			case FECRU:
				applicationPrefix = "FECRU.";
				logger.warn("FeCru-specific attributes are currently not supported");
				break;
			default:
				logger.error("Host {} is unknown", getHostProduct());
				applicationPrefix = "UNKNOWN_HOSTPRODUCT.";
		}

		// One running entry per IdP entry, kept in the order of configData.idpConfigurations;
		// entries of another protocol type are logged and left out. Unlike the other two, OIDC
		// entries also receive the whole configData.
		runningIdPConfigurations = new ArrayList<>();
		for (CommonIdpConfigurationData idpConfigurationData : configData.idpConfigurations) {
			if (idpConfigurationData.protocolType == ProtocolType.SAML) {
				runningIdPConfigurations.add(new SamlRunningIdPConfiguration((SamlIdpConfigurationData) idpConfigurationData, applicationPrefix, atlasUserAdapter) );
			} else if (idpConfigurationData.protocolType == ProtocolType.OIDC) {
				runningIdPConfigurations.add(new OidcRunningIdpConfiguration((OidcIdpConfigurationData) idpConfigurationData, atlasUserAdapter, configData) );
			}
			else if (idpConfigurationData.protocolType == ProtocolType.OAU2) {
				runningIdPConfigurations.add(new OAuth2RunningIdpConfiguration((OAuth2IdpConfigurationData) idpConfigurationData, atlasUserAdapter) );
			} else {
				logger.error("Encountered wrong type while loading config. Type was {}", idpConfigurationData.getClass());
			}
		}

		// Must run before configurationData is replaced, because its fallback copies the PEMs of
		// the previous configuration; after the swap it would compare the new data with itself.
		boolean createdNewCert = createNewCertificate(configData, false);
		this.configurationData = configData;
		// A copied or newly generated certificate changed configData, so it is persisted here;
		// store() removes defaults before writing.
		if (createdNewCert) {
			// Store the new certificate
			store(configData);
		}

		// Invalid data is still installed; the result is only recorded for isValid() and
		// getValidationResult().
		validationResult = configurationValidator.validate(configData, null);
	}


	/**
	 * Acts only when either PEM in configData is null or blank. Without force, if the current
	 * configuration has both PEMs non-null, they are copied over; otherwise a certificate is
	 * generated for the canonical base URL. Returns true for a copy or a generation, and false
	 * when both PEMs were present or generation failed, in which case the error is logged and the
	 * fields stay as they were.
	 */
	public boolean createNewCertificate(final ConfigurationData configData, boolean force) {
		boolean createdNewCert = false;
		// Check for existing or create new certificate
		if (configData.privateKeyPEM == null || configData.privateKeyPEM.trim().isEmpty() || configData.certificatePEM == null
				|| configData.certificatePEM.trim().isEmpty()) {

			// check whether there is an existing certificate in the
			// configurationData (if this is an update, not for loading)
			if (!force && configurationData.privateKeyPEM != null && configurationData.certificatePEM != null) {
				logger.info("Use existing certificate from pluginConfiguration");
				configData.privateKeyPEM = configurationData.privateKeyPEM;
				configData.certificatePEM = configurationData.certificatePEM;
				createdNewCert = true;
			} else {
				logger.info("Creating a new certifcate");
				try {
					final String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
					final CertificateAndKey certAndKey = certUtil.createCertificate("cn=SAML SingleSignOn certificate for " + baseUrl);
					configData.certificatePEM = certAndKey.getCertificatePEM();
					configData.privateKeyPEM = certAndKey.getPrivateKeyPEM();
					createdNewCert = true;
				} catch (CertUtilException e) {
					logger.error("Creating certificate failed", e);
				}
			}
		}
		return createdNewCert;
	}

	/**
	 * Removes the key store() writes, reloads from whatever versioned data remains, then tells
	 * listeners with configurationCleared instead of configurationUpdated.
	 */
	public void clear() {
		logger.warn("clear() has been called, deleting the configuration");
		pluginSettings.remove(ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION));
		load();
		fireConfigurationCleared();
	}

	/**
	 * clearDefaults strips default values before pretty-printing, so the stored JSON holds only
	 * non-default settings and the load path must add defaults back.
	 */
	private String createJson(ConfigurationData configurationData) {
		try {
			ObjectWriter objectWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();
			ConfigurationData simplifiedConfigurationData = configurationDefaultSetter.clearDefaults(configurationData);
			return objectWriter.writeValueAsString(simplifiedConfigurationData);
		} catch (IOException e) {
			throw new ConfigurationRuntimeException("Creating configuration-JSON failed", e);
		}
	}

	public void store() {
		store(configurationData);
	}

	/**
	 * Writes only to the unversioned key; it neither changes the in-memory data nor notifies
	 * listeners.
	 */
	public void store(final ConfigurationData configurationData) {
		String jsonString = createJson(configurationData);
		logger.debug("Storing configuration-json {}", jsonString);
		pluginSettings.put(ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION), jsonString);
	}

	public boolean update(final ConfigurationData newConfig) {
		// Validation runs on the data as given, before any defaults are added to it.
		ValidationResult temp = configurationValidator.validate(newConfig, null);
		if (newConfig.skipBaseUrlCheck) {
			logger.warn(
					"==== skipBaseUrlCheck is true. The URL from the RelayState parameter will not be checked to match the Base URL. Be aware that this is a potential security issue ===");
		}
		if (temp.isValid()) {
			// The previous configuration is copied before the swap so the audit log can compare
			// old with new.
			ConfigurationData oldConfigurationData = new ConfigurationData(this.configurationData);
			configurationDefaultSetter.addSamlDefaults(newConfig, false);
			this.configurationData = newConfig;
			// Make sure idpConfigurations are sorted/ordered
			Collections.sort(this.configurationData.idpConfigurations);
			store(this.configurationData);
			fireConfigurationUpdated();
			auditLogService.logConfigurationUpdate(oldConfigurationData, this.configurationData);
			return true;
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn("New config is not valid: {}", Utils.asJsonString(temp.simplifyToErrors()));
			}
			return false;
		}
	}

	/**
	 * True only for SELECTIONPAGE; compares the enum value directly.
	 */
	public boolean isEnableIdPSelection() {
		return configurationData.idpSelectionMethod == IdpSelectionMethod.SELECTIONPAGE;
	}

	public boolean isEnableIdPSelectionByEmailAddress() {
		return configurationData.idpSelectionMethod == IdpSelectionMethod.EMAIL;
	}

	public boolean isShowSelectionPageWhenEmailCookie() {
		return configurationData.showSelectionPageWhenEmailCookie;
	}

	public boolean isRedirectToSso() {
		return configurationData.redirectToSso;
	}

	/**
	 * Persists right away, unlike setTriggerUpdateOnCrowdDirectories and the other setters here
	 * that change only memory.
	 */
	public void setOverrideLoginUrl(final boolean enable) {
		configurationData.redirectToSso = enable;
		store(configurationData);
	}

	public OverrideLoggedOutUrlMethod getOverrideLoggedOutUrlMethod() {
		return configurationData.overrideLoggedOutUrlMethod;
	}

	public boolean isNossoEnabled() {
		return configurationData.nossoEnabled;
	}

	/**
	 * Same pattern as setOverrideLoginUrl: changes the in-memory value and then stores the whole
	 * configuration.
	 */
	public void setNossoEnabled(final boolean enable) {
		configurationData.nossoEnabled = enable;
		store(configurationData);
	}

	public boolean isEnableUserForLogin() {
		return configurationData.enableUserForLogin;
	}

	public ConfigurationData.RedirectServiceDeskPortals getRedirectServiceDeskPortals() {
		return configurationData.redirectServiceDeskPortals;
	}

	public List<String> getServiceDeskPortalsToRedirect() {
		return configurationData.serviceDeskPortalsToRedirect;
	}

	public String getDefaultRedirectUrl() {
		return configurationData.defaultRedirectUrl;
	}

	/**
	 * An empty string is returned as null, so callers only need a null check.
	 */
	public String getLogoutUrl() {
		if (configurationData.logoutUrl != null && !configurationData.logoutUrl.isEmpty()) {
			return configurationData.logoutUrl;
		}
		return null;
	}

	@Deprecated
	public boolean isCustomLogoutUrl() {
		return configurationData.logoutUrl != null && !configurationData.logoutUrl.isEmpty();
	}

	public boolean isEnforceResponseValidityDates() {
		return configurationData.enforceResponseValidityDates;
	}

	public boolean isValidateSamlMessageXml() {
		return configurationData.validateSamlMessageXml;
	}

	public boolean isIncludeSigningCertificateInMetadata() {
		return configurationData.includeSigningCertificateInMetadata;
	}

	public boolean isIncludeEncryptionCertificateInMetadata() {
		return configurationData.includeEncryptionCertificateInMetadata;
	}

	public boolean isIncludeLogoutUrlInMetadata() {
		return configurationData.includeLogoutUrlInMetadata;
	}

	public boolean isBlockPasswordAuthentication() {
		return configurationData.blockPasswordAuthentication;
	}

	public int getClockSkew() {
		return configurationData.clockSkew;
	}

	public boolean isEnforceResponseIDUniqueness() {
		return configurationData.enforceResponseIDUniqueness;
	}

	public List<String> getGroupsToAddUserTo() {
		return configurationData.groupsToAddUserTo;
	}

	public @Nonnull List<String> getNonSsoUserAgents() {
		return configurationData.nonSsoUserAgents;
	}

	public @Nonnull List<String> getNonSsoDestinations() {
		return configurationData.nonSsoDestinations;
	}

	public @Nonnull List<String> getEnforceSsoDestinations() {
		return configurationData.enforceSsoDestinations;
	}

	public boolean isIncludeQueryStringForEnforceSsoDestinations() {
		return configurationData.includeQueryStringForEnforceSsoDestinations;
	}

	public String getErrorPageTemplate() {
		return configurationData.errorPageTemplate;
	}

	public String getServiceDeskErrorPageTemplate() {
		return configurationData.serviceDeskErrorPageTemplate;
	}

	public String getLoggedInPageTemplate() {
		return configurationData.loggedInPageTemplate;
	}
	
	public String getLoggedOutPageTemplate() {
		return configurationData.loggedOutPageTemplate;
	}

	public String getIdpSelectionPageTemplate() {
		return configurationData.idpSelectionPageTemplate;
	}
	
	public String getIdpByEmailPageTemplate() {
		return configurationData.idpByEmailPageTemplate;
	}
	
	public String getIdpByEmailPageJavaScript() {
		return configurationData.idpByEmailPageJavaScript;
	}
	

	public boolean isSetRememberMeCookie() {
		return configurationData.setRememberMeCookie;
	}

	public boolean isFetchFromRemoteDirectory() {
		return configurationData.fetchFromRemoteDirectory;
	}

	public boolean isTriggerUpdateOnCrowdDirectories() {
		return configurationData.triggerUpdateOnCrowdDirectories;
	}

	/**
	 * Changes memory only; unless store() follows, the next load brings back the stored value.
	 */
	public void setTriggerUpdateOnCrowdDirectories(boolean triggerUpdateOnCrowdDirectories) {
		configurationData.triggerUpdateOnCrowdDirectories = triggerUpdateOnCrowdDirectories;
	}

	public String getPrivateKeyPEM() {
		return configurationData.privateKeyPEM;
	}

	public String getCertificatePEM() {
		return configurationData.certificatePEM;
	}

	public String getEntityId() {
		return configurationData.entityId;
	}

	public String getDefaultEntityId() {
		return configurationDefaultSetter.getDefaultEntityId();
	}

	public boolean isSetSameSiteAttributeOnSessionCookie() {
		return configurationData.setSameSiteAttributeOnSessionCookie;
	}

	public String getSessionCookieName() {
		return configurationData.sessionCookieName;
	}

	/**
	 * A read-only view of the list current at the time of the call; a later load assigns a new
	 * list, and the view keeps showing the old one.
	 */
	public List<CommonRunningIdpConfiguration> getRunningIdPConfigurations() {
		return Collections.unmodifiableList(runningIdPConfigurations);
	}

	/**
	 * Builds a new list each call, keeping OIDC entries in load order; the other protocols are
	 * filtered out by runtime type.
	 */
	public List<OidcRunningIdpConfiguration> getOidcRunningIdpConfigurations() {
		return runningIdPConfigurations.stream()
				.filter(OidcRunningIdpConfiguration.class::isInstance)
				.map(OidcRunningIdpConfiguration.class::cast)
				.collect(Collectors.toList());
	}

	public List<SamlRunningIdPConfiguration> getSamlRunningIdpConfigurations() {
		return runningIdPConfigurations.stream()
				.filter(SamlRunningIdPConfiguration.class::isInstance)
				.map(SamlRunningIdPConfiguration.class::cast)
				.collect(Collectors.toList());
	}


	/**
	 * Searches only SAML entries; it returns the first with the numeric id, or null if none
	 * matches.
	 */
	public SamlRunningIdPConfiguration getSamlRunningIdpConfiguration(int id) {
		return getSamlRunningIdpConfigurations().stream()
				.filter(conf -> conf.getId() == id)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Searches all protocols by numeric id; the first match in load order wins.
	 */
	public CommonRunningIdpConfiguration getRunningIdpConfiguration(int id) {
		return runningIdPConfigurations.stream()
				.filter(conf -> conf.getId() == id)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Get IdP-configuration by given idpIdValue.
	 * @param idpId the idpId value to use for the search
	 * @return The IdP-configuration with the given idpIdValue or null if there is none such configuration (or idpIdValue is null).
	 */
	public @Nullable CommonRunningIdpConfiguration getRunningIdpConfiguration(@Nonnull String idpId) {
		// Objects.equals is used for the comparison; if two entries share an idpId, the earlier
		// one in load order is returned.
		return runningIdPConfigurations.stream()
				.filter(conf -> Objects.equals(conf.getIdpId(), idpId))
				.findFirst()
				.orElse(null);
	}


	public List<HeaderValueIdpId> getRequestHeadersForIdpSelection() {
		return configurationData.requestHeadersForIdpSelection;
	}

	public List<EmailDomainIdpId> getEmailDomainsForIdpSelection() {
		return configurationData.emailDomainsForIdpSelection;
	}

	public List<String> getAllowedNotificationEmailAddresses() {
		return configurationData.allowedNotificationEmailAddresses;
	}

	@Deprecated
	public boolean isLicensed() {
		// Without a license checker the plugin counts as unlicensed.
		if (licenseChecker == null) {
			return false;
		}

		return licenseChecker.checkLicense().isLicensed();
	}

	public boolean isSkipBaseUrlCheck() {
		return configurationData.skipBaseUrlCheck;
	}

	/**
	 * Memory only, like the other setters without a store() call.
	 */
	public void setSkipBaseUrlCheck(boolean skipBaseUrlCheck) {
		configurationData.skipBaseUrlCheck = skipBaseUrlCheck;
	}

	public int getTrackerStorageHours() {
		return configurationData.trackerStorageHours;
	}

	public int getTrackerCleanupIntervalInMinutes() {
		return configurationData.trackerCleanupIntervalInMinutes;
	}

	public String getTrackerCleanupCronExpression() {
		return configurationData.trackerCleanupCronExpression;
	}

	public boolean isUseTrackerCleanupCronExpression() {
		return configurationData.useTrackerCleanupCronExpression;
	}

	public int getResponseIdStorageIntervalInHours() {
		return configurationData.responseIdStorageIntervalInHours;
	}

	/**
	 * Memory only; persisted only by a later store() or update().
	 */
	public void setResponseIdStorageIntervalInHours(int responseIdStorageIntervalInHours) {
		configurationData.responseIdStorageIntervalInHours = responseIdStorageIntervalInHours;
	}

	public MetadataInformation getMetadataInformation() {
		return configurationData.metadataInformation;
	}

	/**
	 * Replaces the metadata information in memory without storing it.
	 */
	public void setMetadataInformation(MetadataInformationImpl metdataInformation) {
		this.configurationData.metadataInformation = metdataInformation;
	}

	public long getRegexTimeout() {
		return configurationData.regexTimeout;
	}

	/**
	 * Memory only, like the other plain setters in this class.
	 */
	public void setRegexTimeout(long regexTimeout) {
		this.configurationData.regexTimeout = regexTimeout;
	}

	public int getReloadMetadataIntervalInMinutes() {
		return configurationData.reloadMetadataIntervalInMinutes;
	}

	public boolean isBlockUrlsWithPathParameters() {
		return configurationData.blockUrlsWithPathParameters;
	}

	public int getAnalyticsConsentLevel() {
		return configurationData.analyticsConsentLevel;
	}

	public @Nullable String getCommonMetadataCertificate() {
		return configurationData.commonMetadataCertificate;
	}

	public @Nullable String getCommonMetadataUrl() {
		return configurationData.commonMetadataUrl;
	}

	public boolean isCommonMetadataAutoReload() {
		return configurationData.commonMetadataAutoReload;
	}

	public boolean isAcceptHolderOfKeyLikeBearer() {
		return configurationData.acceptHolderOfKeyLikeBearer;
	}

	/**
	 * Duplicates are detected by the listener's equals, so a listener registered twice is notified
	 * once.
	 */
	public void addListener(final PluginConfigurationListener listener) {
		if (!configurationListeners.contains(listener)) {
			configurationListeners.add(listener);
			logger.debug("Added ConfigurationListener");
		} else {
			logger.debug("ConfigurationListener is already registered, skipping.");
		}
		logger.debug("{} ConfigurationListeners are registered", configurationListeners.size());
	}

	public void removeListener(final PluginConfigurationListener listener) {
		configurationListeners.remove(listener);
	}

	/**
	 * Listeners run in order on the calling thread; an exception from one stops the rest from
	 * being notified.
	 */
	protected void fireConfigurationUpdated() {
		for (PluginConfigurationListener listener : configurationListeners) {
			listener.configurationUpdated();
		}
	}

	/**
	 * Called by clear() after the reload, so listeners reading the configuration see the reloaded
	 * data.
	 */
	protected void fireConfigurationCleared() {
		for (PluginConfigurationListener listener : configurationListeners) {
			listener.configurationCleared();
		}
	}

	/**
	 * Returns a new ConfigurationData made by the copy constructor instead of the held instance;
	 * changes are installed through update().
	 */
	public ConfigurationData getConfigurationData() {
		return new ConfigurationData(this.configurationData);
	}

	/**
	 * Returns null when no IdP is loaded; otherwise the first entry in load order.
	 */
	public CommonRunningIdpConfiguration getFirstRunningIdpConfiguration() {
		if (runningIdPConfigurations.isEmpty()) {
			return null;
		}
		return runningIdPConfigurations.get(0);
	}

	/**
	 * False before the first load and when the last loaded data failed validation.
	 */
	public boolean isValid() {
		if (validationResult == null) {
			return false;
		}

		return validationResult.isValid();
	}

	@JsonIgnore
	public ValidationResult getValidationResult() {
		return validationResult;
	}

	public @Nonnull List<String> getDefaultEnforceSsoUrls() {
		return configurationDefaultSetter.getDefaultEnforceSsoUrls();
	}

	public @Nonnull List<String> getDefaultNonSsoUrls() {
		return configurationDefaultSetter.getDefaultNonSsoUrls();
	}

	public @Nonnull List<String> getDefaultNonSsoUserAgents() {
		return configurationDefaultSetter.getDefaultNonSsoUserAgents();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns a new list so callers cannot change the configured blocked strings.
	 */
	public List<String> getRedirectCheckerBlockedStrings() {
		return new ArrayList<>(configurationData.redirectCheckerBlockedStrings);
	}

	/**
	 * The TrueFalseNone value is passed through unchanged for the SAML layer to interpret.
	 */
	public SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned() {
		return configurationData.wantAssertionsSigned;
	}

	public SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned() {
		return configurationData.authnRequestsSigned;
	}

	public String getIdpButtonsPageTemplate() {
		return configurationData.idpButtonsPageTemplate;
	}

	public boolean hideLoginForm() {
		return configurationData.hideLoginForm;
	}

	public boolean isAddDebugMessagesToTracker() {
		return configurationData.addDebugMessagesToTracker;
	}

	public boolean isSendEmailAddressToLoginPage() {
		return configurationData.sendEmailAddressToLoginPage;
	}
	
	public boolean isShowLogoutMessageForWebsudoWhenNoIdPSession() {
		return configurationData.showLogoutMessageForWebsudoWhenNoIdPSession;
	}
	
	/**
	 * Plain read of the current configuration, like the other boolean getters; it changes with
	 * each load or update.
	 */
	public boolean isAttachSamlAssertionToSession() {
		return configurationData.attachSamlAssertionToSession;
	}
}
