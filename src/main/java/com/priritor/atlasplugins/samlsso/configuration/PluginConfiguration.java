/*
 * Holds the plugin's SAML SSO settings in memory and persists them as one XML string in global
 * plugin settings. Construction runs load(), which reads the newest stored XML version or builds a
 * fresh migrated configuration when none exists. It then fills in defaults, makes sure a
 * certificate and private key are present, validates, and writes back when something was created.
 * update() is the validated path for replacing the whole configuration: it stores the result and
 * notifies registered listeners. setOverrideLoginUrl and setNossoEnabled also store, but the other
 * setters change only the held object until the next store().
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.loader.ConfigurationDataLoader;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import de.priritor.commons.validate.api.ValidationResult;
import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.exception.CertUtilException;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluginConfiguration {

    /**
     * The chosen value lives in ConfigurationData.idpSelectionMethod; isEnableIdPSelection tests
     * for SELECTIONPAGE and isEnableIdPSelectionByEmailAddress for EMAIL, so FIRST makes both
     * return false.
     */
    public

    enum IdpSelectionMethod {
        SELECTIONPAGE("IdP Selection Page"),
        EMAIL("Email Address"),
        FIRST("Use IdP with lowest weight");

        /**
         * Human-readable label for the constant, returned unchanged by getDisplay.
         */
        private String display;

        IdpSelectionMethod(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }

    /**
     * This class only hands the stored value out through getOverrideLoggedOutUrlMethod and does
     * not act on it itself.
     */
    public
    enum OverrideLoggedOutUrlMethod {
        NO_REDIRECTION("No redirection after logout"),
        REDIRECT_ALL("Redirect all users after logout"),
        REDIRECT_SSO_ONLY("Redirect only SSO users after logout");

        private String display;

        OverrideLoggedOutUrlMethod(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(PluginConfiguration.class);
    /**
     * Global settings created once in the constructor; every load and store reads or writes
     * through this object.
     */
    private final PluginSettings pluginSettings;
    private final LicenseChecker licenseChecker;
    private final ConfigurationDataValidator configurationValidator;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    private final ConfigurationMigrator configurationMigrator;
    private final CertUtil certUtil;
    private final ApplicationProperties applicationProperties;
    private final ReadOnlyModeDetector readOnlyModeDetector;
    /**
     * Result of the last validation done in load(String); update() does not change it, and it
     * stays false until a load succeeds.
     */
    private boolean valid = false;
    /**
     * Current configuration, replaced wholesale by load() and by a successful update(); it is
     * still null while the constructor's first load runs.
     */
    protected ConfigurationData configurationData;
    /**
     * Listeners kept in registration order; addListener skips one that is already present by
     * equals.
     */
    private final Collection<PluginConfigurationListener> configurationListeners;
    public String certificatePEM;

    public PluginConfiguration(PluginSettingsFactory pluginSettingsFactory,
                               LicenseChecker licenseChecker,
                               ConfigurationDataValidator configurationValidator,
                               ConfigurationDefaultSetter configurationDefaultSetter,
                               ConfigurationMigrator configurationMigrator,
                               CertUtil certUtil,
                               ApplicationProperties applicationProperties,
                               ReadOnlyModeDetector readOnlyModeDetector) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.configurationValidator = configurationValidator;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.configurationMigrator = configurationMigrator;
        this.licenseChecker = licenseChecker;
        this.configurationListeners = new ArrayList<>();
        this.certUtil = certUtil;
        this.applicationProperties = applicationProperties;
        this.readOnlyModeDetector = readOnlyModeDetector;
        // Loading here makes the instance usable as soon as it exists; because configurationData
        // is still null at this point, createNewCertificate cannot reuse a pair and generates one
        // if the stored data lacks it.
        load();
    }

    public abstract Map<String, Long> getWritableDirectories();

    /**
     * Walks down from the given version until it finds a non-empty stored string, e.g. with v6 and
     * v5 empty and v4 present it returns v4; it returns null when version is 0 or below or when
     * every version down to 1 is empty.
     */
    private String loadLatestConfigurationString(int version) {
        if (version <= 0) {
            return null;
        }
        logger.debug("Trying to load xmlConfiguration v" + version);
        String xmlString = (String) pluginSettings.get(ConfigurationData.getPluginSettingsKey("xmlConfiguration", version));
        if (xmlString == null || xmlString.isEmpty()) {
            if (version == 1) {
                logger.debug("It seems that there is no older xmlConfiguration");
                return null;
            }
            return loadLatestConfigurationString(version - 1);
        }
        logger.debug("xmlConfiguration v" + version + " found");
        return xmlString;
    }

    public void load() {
        logger.info("Loading Configuration");
        // Starts the search at 6, the same version a brand-new configuration is given below.
        String xmlString = loadLatestConfigurationString(6);
        configurationData = load(xmlString);
    }

    public ConfigurationData load(String xmlString) {
        // Null and empty both count as nothing stored, which decides both how the data is built
        // and whether it is stored at the end.
        boolean newConfig = xmlString == null || xmlString.isEmpty();
        ConfigurationData configData;
        if (newConfig) {
            logger.warn("no XML configuration stored, creating a new one");
            configData = new ConfigurationData();
            configData.version = 6;
            // The migrator gets the plugin settings along with the blank version-6 object, and its
            // result replaces that object.
            configData = configurationMigrator.migrate(pluginSettings, configData);
        } else {
            // the XML contains the private key, so its content is not logged
            logger.debug("Loading configuration from stored XML ({} characters)", xmlString.length());
            ConfigurationDataLoader dataLoader = new ConfigurationDataLoader();
            configData = dataLoader.load(xmlString);
        }

        // Defaults go in before the certificate check and validation, so both see the completed
        // configuration.
        configurationDefaultSetter.addDefaults(configData, newConfig);
        // force is false, so a pair already held in memory may be copied instead of generating a
        // new one.
        boolean createdNewCert = createNewCertificate(configData, false);
        // Validation only sets the valid flag; an invalid configuration is still returned and,
        // through load(), becomes the current one.
        ValidationResult validationResult = configurationValidator.validate(configData, null);

        if (validationResult.isValid()) {
            valid = true;
        } else {
            valid = false;
            logger.warn("===========================");
            logger.warn("Configuration is not valid:");
            logger.warn(validationResult.toString());
            logger.warn("===========================");
        }

        // Writes back only when the data was newly built or gained a certificate, so reading
        // existing XML does not rewrite it.
        if (newConfig || createdNewCert) {
            store(configData);
        }

        return configData;
    }

    /**
     * Fills configData's certificate and private key only when either is null or blank, copying
     * the in-memory pair unless force is set and otherwise generating a new one. It returns true
     * when the pair was filled either way, and false when nothing was needed or generation failed.
     * Example: stored XML without a key while the current config holds one gives a copy and true;
     * with force set it generates instead.
     */
    public boolean createNewCertificate(ConfigurationData configData, boolean force) {
        boolean createdNewCert = false;
        if (configData.privateKeyPEM == null
                || configData.privateKeyPEM.trim().isEmpty()
                || configData.certificatePEM == null
                || configData.certificatePEM.trim().isEmpty()) {
            if (!force && configurationData != null && configurationData.privateKeyPEM != null && configurationData.certificatePEM != null) {
                logger.info("Use existing certificate from pluginConfiguration");
                configData.privateKeyPEM = configurationData.privateKeyPEM;
                configData.certificatePEM = configurationData.certificatePEM;
                createdNewCert = true;
            } else {
                logger.info("Creating a new certifcate");
                try {
                    // The canonical base URL goes into the certificate subject so the generated
                    // certificate names this instance.
                    String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
                    CertificateAndKey certAndKey = certUtil.createCertificate("cn=SAML SingleSignOn certificate for " + baseUrl);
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
     * Removes the entry written by store(), reloads through load(), and only then notifies
     * listeners, so they see the reloaded state.
     */
    public void clear() {
        logger.warn("clear() has been called, deleting the configuration");
        pluginSettings.remove(ConfigurationData.getPluginSettingsKey("xmlConfiguration"));
        load();
        fireConfigurationCleared();
    }

    /**
     * The XML is made from what clearDefaults returns rather than from configData itself; load()
     * puts defaults back through addDefaults.
     */
    private String getXml(ConfigurationData configData) {
        StringWriter stringWriter = new StringWriter();
        ConfigurationData simplifiedConfigurationData = configurationDefaultSetter.clearDefaults(configData);
        JAXB.marshal(simplifiedConfigurationData, stringWriter);
        return stringWriter.toString();
    }

    public void store() {
        store(configurationData);
    }

    /**
     * Stores without validating; callers that need validation go through update().
     */
    public void store(ConfigurationData configData) {
        String xmlString = getXml(configData);
        // the XML contains the private key, so its content is not logged
        logger.debug("Storing configuration ({} characters)", xmlString.length());
        pluginSettings.put(ConfigurationData.getPluginSettingsKey("xmlConfiguration"), xmlString);
    }

    /**
     * Validates the submitted data before anything changes; on success it adds defaults, makes the
     * data current, sorts the IdPs, stores it and notifies listeners, then returns true.
     */
    public boolean update(ConfigurationData newConfig) {
        ValidationResult validationResult = configurationValidator.validate(newConfig, null);

        // The warning is logged whether or not the new configuration turns out to be valid.
        if (newConfig.skipBaseUrlCheck) {
            logger.warn("==== skipBaseUrlCheck is true. The URL from the RelayState parameter will not be checked to match the Base URL. Be aware that this is a potential security issue ===");
        }

        if (validationResult.isValid()) {
            // Defaults are added after validation, so the validator judged the values exactly as
            // submitted.
            configurationDefaultSetter.addDefaults(newConfig, false);
            configurationData = newConfig;
            // IdPs are kept in their natural order, the same order getIdpConfigurations returns.
            Collections.sort(configurationData.idpConfigurations);
            store(configurationData);

            // Listeners are notified only after the new configuration has been stored.
            fireConfigurationUpdated();
            return true;
        } else {
            // On failure the current configuration and stored XML are left untouched, and false
            // tells the caller it was rejected.
            logger.warn("New config is not valid ");
            logger.error(validationResult.toString());
            return false;
        }
    }

    public boolean isEnableIdPSelection() {
        return configurationData.idpSelectionMethod == IdpSelectionMethod.SELECTIONPAGE;
    }

    public boolean isEnableIdPSelectionByEmailAddress() {
        return configurationData.idpSelectionMethod == IdpSelectionMethod.EMAIL;
    }

    public boolean isOverrideLoginUrl() {
        return configurationData.overrideLoginUrl;
    }

    /**
     * Unlike most setters here, this one persists the change immediately.
     */
    public void setOverrideLoginUrl(boolean enable) {
        configurationData.overrideLoginUrl = enable;
        store(configurationData);
    }

    public OverrideLoggedOutUrlMethod getOverrideLoggedOutUrlMethod() {
        return configurationData.overrideLoggedOutUrlMethod;
    }

    public boolean isNossoEnabled() {
        return configurationData.nossoEnabled;
    }

    public void setNossoEnabled(boolean enable) {
        configurationData.nossoEnabled = enable;
        store(configurationData);
    }

    public boolean isPreventLoginForm() {
        return configurationData.preventLoginForm;
    }

    public boolean isEnableUserForLogin() {
        return configurationData.enableUserForLogin;
    }

    public boolean isRedirectServiceDeskLogin() {
        return configurationData.redirectServiceDeskLogin;
    }

    public String getDefaultRedirectUrl() {
        return configurationData.defaultRedirectUrl;
    }

    /**
     * An empty logout URL is treated as unset and returned as null; isCustomLogoutUrl is true
     * exactly when this returns non-null.
     */
    public String getLogoutUrl() {
        if (configurationData.logoutUrl != null && !configurationData.logoutUrl.isEmpty()) {
            return configurationData.logoutUrl;
        } else {
            return null;
        }
    }

    public boolean isCustomLogoutUrl() {
        return configurationData.logoutUrl != null && !configurationData.logoutUrl.isEmpty();
    }

    public boolean isEnforceResponseValidityDates() {
        return configurationData.enforceResponseValidityDates;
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

    public List<String> getJiraIssueCollectors() {
        return configurationData.jiraIssueCollectors;
    }

    @Nonnull
    public List<String> getNonSsoUserAgents() {
        return configurationData.nonSsoUserAgents;
    }

    @Nonnull
    public List<String> getNonSsoDestinations() {
        return configurationData.nonSsoDestinations;
    }

    @Nonnull
    public List<String> getEnforceSsoDestinations() {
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
     * Changes only the in-memory configuration; it reaches storage on the next store() call.
     */
    public void setTriggerUpdateOnCrowdDirectories(boolean triggerUpdateOnCrowdDirectories) {
        this.configurationData.triggerUpdateOnCrowdDirectories = triggerUpdateOnCrowdDirectories;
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

    /**
     * Returns sorted copies built with the copy constructor, so changing the returned objects does
     * not alter the held configuration; changes go through update().
     */
    public List<IdpConfiguration> getIdpConfigurations() {
        List<IdpConfiguration> ret = new ArrayList<>(configurationData.idpConfigurations.size());
        for (IdpConfiguration current : configurationData.idpConfigurations) {
            ret.add(new IdpConfiguration(current));
        }
        Collections.sort(ret);
        return ret;
    }

    /**
     * Returns a copy of the first IdP whose entityId equals the argument, or null when none
     * matches.
     */
    public IdpConfiguration getIdpConfiguration(String enityId) {
        for (IdpConfiguration current : configurationData.idpConfigurations) {
            if (current.entityId.equals(enityId)) {
                return new IdpConfiguration(current);
            }
        }
        return null;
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

    /**
     * Without a license checker the plugin counts as unlicensed.
     */
    public boolean isLicensed() {
        if (licenseChecker == null) {
            return false;
        } else {
            return licenseChecker.checkLicense().isLicensed();
        }
    }

    public boolean isSkipBaseUrlCheck() {
        return configurationData.skipBaseUrlCheck;
    }

    public void setSkipBaseUrlCheck(boolean skipBaseUrlCheck) {
        configurationData.skipBaseUrlCheck = skipBaseUrlCheck;
    }

    public int getTrackerStorageHours() {
        return configurationData.trackerStorageHours;
    }

    public int getTrackerCleanupIntervalInMinutes() {
        return configurationData.trackerCleanupIntervalInMinutes;
    }

    public int getResponseIdStorageIntervalInHours() {
        return configurationData.responseIdStorageIntervalInHours;
    }

    public void setResponseIdStorageIntervalInHours(int responseIdStorageIntervalInHours) {
        configurationData.responseIdStorageIntervalInHours = responseIdStorageIntervalInHours;
    }

    public MetadataInformation getMetadataInformation() {
        return configurationData.metadataInformation;
    }

    public void setMetadataInformation(MetadataInformation metdataInformation) {
        configurationData.metadataInformation = metdataInformation;
    }

    /**
     * Duplicate registrations by equals are ignored, so each listener is notified once per event.
     */
    public void addListener(PluginConfigurationListener listener) {
        if (!configurationListeners.contains(listener)) {
            configurationListeners.add(listener);
            logger.debug("Added ConfigurationListener");
        } else {
            logger.debug("ConfigurationListener is already registered, skipping.");
        }
        logger.debug("{} ConfigurationListeners are registered", configurationListeners.size());
    }

    public void removeListener(PluginConfigurationListener listener) {
        configurationListeners.remove(listener);
    }

    /**
     * Calls listeners synchronously on the caller's thread, in registration order.
     */
    protected void fireConfigurationUpdated() {
        for (PluginConfigurationListener listener : configurationListeners) {
            listener.configurationUpdated();
        }
    }

    protected void fireConfigurationCleared() {
        for (PluginConfigurationListener listener : configurationListeners) {
            listener.configurationCleared();
        }
    }

    /**
     * Hands out an object built by the copy constructor rather than the held instance; to apply
     * edits, pass it back to update().
     */
    public ConfigurationData getConfigurationData() {
        return new ConfigurationData(configurationData);
    }

    /**
     * Builds a fresh IdpConfiguration with defaults applied; it is not added to the configuration
     * or stored.
     */
    public IdpConfiguration getDefaultIdpConfiguration() {
        IdpConfiguration ret = new IdpConfiguration();
        configurationDefaultSetter.addDefaults(ret);
        return ret;
    }

    /**
     * Reflects only the last load, not later updates or setter calls.
     */
    public boolean isValid() {
        return valid;
    }
}
