/*
 * Keeps the plugin's SAML SSO configuration in memory and persists it as one XML string in the
 * global plugin settings. The constructor calls load, which either parses the stored XML or, on
 * first run, builds defaults, runs the migrator and stores the result. Defaults are stripped
 * before writing and added back after reading, so the stored XML holds only non-default values.
 * update validates a new configuration, fills its defaults, renumbers its IdPs, swaps it in,
 * stores it and then notifies the registered listeners. All getters read the shared
 * configurationData field, and getIdpConfigurations and getConfigurationData hand out clones of
 * it.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class PluginConfiguration
{
    private static final Logger logger = LoggerFactory.getLogger(PluginConfiguration.class);
    
    // attributes
    private final PluginSettings pluginSettings;
    private final LicenseChecker licenseChecker;
    private final ConfigurationValidator configurationValidator;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    private final ConfigurationMigrator configurationMigrator;
    private final CrowdDirectoryService crowdDirectoryService;


    
    /**
     * Current configuration with defaults filled in. load and update replace it as a whole, while
     * the two setters change it in place.
     */
    protected ConfigurationData configurationData;
    
    /**
     * Registered listeners, called in registration order. addListener keeps out entries that are
     * equal to one already present.
     */
    private final Collection<PluginConfigurationListener> configurationListeners;
    
    public PluginConfiguration 
            (UserManager userManager, PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate,
             LicenseChecker licenseChecker, ConfigurationValidator configurationValidator,
             ConfigurationDefaultSetter configurationDefaultSetter, ConfigurationMigrator configurationMigrator,
             CrowdDirectoryService crowdDirectoryService)
    {
        // Global settings apply to the whole application, so there is one configuration rather
        // than one per project.
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.configurationValidator = configurationValidator;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.configurationMigrator = configurationMigrator;
        this.licenseChecker = licenseChecker;
        configurationListeners = new ArrayList<PluginConfigurationListener>();
        this.crowdDirectoryService = crowdDirectoryService;
        
        // load must run after the setter, migrator and validator fields are assigned, because it
        // uses them. Running it here means configurationData is non-null once construction ends.
        // On first run it also writes to the settings during construction.
        load();
       
    }
    
    /**
     * Returns only directories whose allowed operations include CREATE_USER, UPDATE_USER and
     * UPDATE_GROUP. Entries are keyed by name, so when two directories share a name the one
     * iterated later replaces the earlier one.
     */
    public Map<String, Long> getWritableDirectories ()
    {
        Map<String, Long> ret = new HashMap<String, Long> ();
        for (Directory dir : crowdDirectoryService.findAllDirectories())
        {
            if (dir.getAllowedOperations().contains(OperationType.CREATE_USER) &&
                dir.getAllowedOperations().contains(OperationType.UPDATE_USER) &&
                dir.getAllowedOperations().contains(OperationType.UPDATE_GROUP))
            {
                logger.debug("Found writable directory {} {}", dir.getId(), dir.getName());
                ret.put(dir.getName(), dir.getId());
            }
        }
        return ret;
    }
    
    public void load ()
    {
        logger.info("Loading Configuration");
        // A null value here means no configuration has been stored yet, which selects the
        // first-run branch.
        String xmlString = (String)pluginSettings.get("com.priritor.atlasplugins.samlsso:xmlConfiguration");
        if (xmlString == null)
        {
            logger.warn("no XML configuration stored, creating a new one");
            this.configurationData = new ConfigurationData();
            // Defaults are filled before migration so that the migrator works on a complete
            // object.
            configurationDefaultSetter.addDefaults(this.configurationData);
            
            // The object returned by the migrator replaces the field, so the migrator may return a
            // different instance.
            this.configurationData = configurationMigrator.migrate(pluginSettings, this.configurationData);
            
            // Storing here makes the next load take the XML branch instead of rebuilding the
            // defaults.
            store();
        }
        else
        {
            logger.debug("Loading configuration from {}", xmlString);
            // Delegates to the String overload, which parses the XML and fills defaults without
            // touching the field.
            this.configurationData = load(xmlString);
        }
    }
    
    public ConfigurationData load (String xmlString)
    {
        StringReader stringReader = new StringReader(xmlString);
        // JAXB.unmarshal throws DataBindingException on unreadable XML, and that exception
        // propagates out of both load methods.
        ConfigurationData config = JAXB.unmarshal(ConfigurationDataLoader.secureSource(new InputSource(stringReader)), ConfigurationData.class);
        // Needed because getXml clears defaults before marshalling, so the stored XML lacks them.
        configurationDefaultSetter.addDefaults(config);
        return config;
    }
    
    public String getXml ()
    {
        StringWriter stringWriter = new StringWriter();
        // clear the defaults, we don't want to store those in the XML
        ConfigurationData simplifiedConfigurationData = configurationDefaultSetter.clearDefaults(this.configurationData);
        JAXB.marshal(simplifiedConfigurationData, stringWriter);
        String xmlString = stringWriter.toString();
        return xmlString;
    }
    
    public void store ()
    {
        String xmlString = getXml();
        logger.debug("Storing configuration to {}", xmlString);
        // Writes under the same key that load reads, so a later load restores this state.
        pluginSettings.put("com.priritor.atlasplugins.samlsso:xmlConfiguration", xmlString);
    }
    
    /**
     * Returns true only when validation produced no messages. On failure the current
     * configuration, the stored XML and the listeners are all left untouched.
     */
    public boolean update (ConfigurationData newConfig)
    {
        List<String> validationMessages = configurationValidator.validate(newConfig);
        
        if (validationMessages.isEmpty())
        {
            configurationDefaultSetter.addDefaults(newConfig);
            // Renumbering happens before the swap, so IdP ids are always 1 to n by the time
            // anything reads them.
            renumberIdps(newConfig);
            this.configurationData = newConfig;
            store();
            // Listeners run after the new data is both in the field and in the settings, so they
            // read the new values through the getters.
            fireConfigurationUpdated();
            return true;
        }
        else
        {
            logger.warn("New config is not valid ");
            for (String msg : validationMessages)
            {
                // Each validation message is logged separately and then dropped. Callers that need
                // the messages should call validate themselves.
                logger.error(msg);
            }
        }
        return false;
    }
    
    
    public boolean isEnableIdPSelection()
    {
        return configurationData.enableIdPSelection;
    }

    public boolean isEnableIdPSelectionByEmailAddress()
    {
        return configurationData.enableIdPSelectionByEmailAddress;
    }
    
    public boolean isOverrideLoginUrl()
    {
        return configurationData.overrideLoginUrl;
    }
    
    public boolean isOverrideLogoutUrl()
    {
        return configurationData.overrideLogoutUrl;
    }
    
    public boolean isRedirectDashboardUrl()
    {
        return configurationData.redirectDashboardUrl;
    }
    
    public boolean isEnableUserForLogin()
    {
        return configurationData.enableUserForLogin;
    }

    
    public String getUserGroupForEnablement()
    {
        return configurationData.userGroupForEnablement;
    }

    public boolean isRedirectWithPOST()
    {
        return configurationData.redirectWithPOST;
    }


    public boolean isRedirectServiceDeskLogin()
    {
        return configurationData.redirectServiceDeskLogin;
    }

    public String getDefaultRedirectUrl()
    {
        return configurationData.defaultRedirectUrl;
    }

    /**
     * An empty string is treated like null. For example, a logoutUrl of "" returns null.
     */
    public String getLogoutUrl()
    {
        if (configurationData.logoutUrl == null || configurationData.logoutUrl.isEmpty())
        {
            return null;
        }
        return configurationData.logoutUrl;
    }
    
    /**
     * True exactly when getLogoutUrl returns non-null.
     */
    public boolean isCustomLogoutUrl()
    {
        return (configurationData.logoutUrl != null && !configurationData.logoutUrl.isEmpty());
    }
    
    /**
     * Changes only the in-memory configuration. Nothing is stored and no listener is notified, so
     * a later load discards the change.
     */
    public void setEnforceResponseValidityDates (boolean enforceResponseValidityDates)
    {
        configurationData.enforceResponseValidityDates = enforceResponseValidityDates;
    }
    public boolean isEnforceResponseValidityDates()
    {
        return this.configurationData.enforceResponseValidityDates;
    }


    public int getClockSkew()
    {
        return this.configurationData.clockSkew;
    }
    
    public boolean isEnforceResponseIDUniqueness()
    {
        return this.configurationData.enforceResponseIDUniqueness;
    }
    
    /**
     * Same scope as setEnforceResponseValidityDates: in memory only, with no store and no
     * notification.
     */
    public void setEnforceResponseIDUniqueness (boolean enforceResponseIDUniqueness)
    {
        this.configurationData.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
    }


    public String getGroupsToAddUserTo ()
    {
        return configurationData.groupsToAddUserTo;
    }
    
    /**
     * The raw string is split by Utils.splitString. The other List getters below split their
     * fields the same way.
     */
    public List<String> getGroupsToAddUserToList ()
    {
        return Utils.splitString(getGroupsToAddUserTo());
    }
    
    public String getJiraIssueCollectors ()
    {
        return configurationData.jiraIssueCollectors;
    }
    
    public List<String> getJiraIssueCollectorsList ()
    {
        return Utils.splitString(getJiraIssueCollectors());
    }
    
    public String getNonSsoUserAgents ()
    {
        return configurationData.nonSsoUserAgents;
    }
    
    public List<String> getNonSsoUserAgentsList ()
    {
        return Utils.splitString(getNonSsoUserAgents());
    }

    public String getNonSsoDestinations ()
    {
        return configurationData.nonSsoDestinations;
    }

    public List<String> getNonSsoDestinationsList ()
    {
        return Utils.splitString(getNonSsoDestinations());
    }

    public String getEnforceSsoDestinations ()
    {
        return configurationData.enforceSsoDestinations;
    }
    
    public List<String> getEnforceSsoDestinationsList ()
    {
        return Utils.splitString(getEnforceSsoDestinations());
    }
     
    public String getLicenseString ()
    {
        return configurationData.licenseString;
    }

    public String getErrorPageTemplate()
    {
        return configurationData.errorPageTemplate;
    }

    public String getServiceDeskErrorPageTemplate()
    {
        return configurationData.serviceDeskErrorPageTemplate;
    }

    public String getLoggedOutPageTemplate()
    {
        return configurationData.loggedOutPageTemplate;
    }

    public String getIdpSelectionPageTemplate()
    {
        return configurationData.idpSelectionPageTemplate;
    }
    
    public String getIdpByEmailPageTemplate()
    {
        return configurationData.idpByEmailPageTemplate;
    }
    
    public boolean isSetRememberMeCookie ()
    {
        return configurationData.setRememberMeCookie;
    }

    /**
     * Each entry is cloned, so callers that change the returned IdPs do not alter the live
     * configuration.
     */
    public List<IdpConfiguration> getIdpConfigurations()
    {
        List<IdpConfiguration> ret = new ArrayList<IdpConfiguration>(configurationData.idpConfigurations.size());
        for (IdpConfiguration current : configurationData.idpConfigurations)
        {
            ret.add(current.clone());
        }
        
        return ret;
    }
    
    /**
     * A domain listed by several IdPs maps to the id of the last such IdP in the list. For
     * example, if IdPs 1 and 3 both list domain d, then d maps to 3.
     */
    public Map<String, Integer> getEmailDomainIdMap()
    {
        Map<String, Integer> ret = new HashMap<String, Integer>();
        for (IdpConfiguration idpConfig : configurationData.idpConfigurations)
        {
            for (String emailDomain : idpConfig.getEmailDomainsList())
            {
                ret.put(emailDomain, idpConfig.getId());
            }
        }
        return ret;
    }

    
    
    /**
     * Returns null when no license checker was injected. The message comes from checking the
     * stored license string.
     */
    public String getLicenseMessage ()
    {
        if (licenseChecker == null)
        {
            return null;
        }
        return licenseChecker.checkOwnLicense(getLicenseString()).getMessage();
    }
    
    /**
     * Returns false without a checker. Unlike getLicenseMessage, it calls checkLicense with no
     * argument, so it does not pass the stored string.
     */
    public boolean isLicensed ()
    {
        if (licenseChecker == null)
        {
            return false;
        }
        return licenseChecker.checkLicense().isLicensed();
    }
    
    /**
     * contains relies on the listener's equals, so an equal but distinct instance counts as
     * already registered.
     */
    public void addListener (PluginConfigurationListener listener)
    {
        if (!configurationListeners.contains(listener))
        {
            configurationListeners.add(listener);
            logger.debug("Added ConfigurationListener");
        }
        else
        {
            logger.debug("ConfigurationListener is already registered, skipping.");
        }
        logger.debug("{} ConfigurationListeners are registered", configurationListeners.size());
    }
    
    public void removeListener (PluginConfigurationListener listener)
    {
        configurationListeners.remove(listener);
    }

    /**
     * Listeners are called synchronously. An exception from one skips the rest and propagates out
     * of update after the configuration has already been stored.
     */
    protected void fireConfigurationUpdated ()
    {
        for (PluginConfigurationListener listener : configurationListeners)
        {
            listener.configurationUpdated();
        }
    }

    /**
     * The directory list and the default IdP template are set on the copy only, so the live field
     * never carries them.
     */
    public ConfigurationData getConfigurationData()
    {
        // This header precedes the per-directory debug lines logged by getWritableDirectories.
        logger.debug("Directories:");
        ConfigurationData ret = configurationData.clone();
        ret.directoryList = getWritableDirectories();
        ret.defaultIdpConfiguration = getDefaultIdpConfiguration ();
        return ret;
    }
    
    /**
     * Unlike getXml, this marshals the live data with its defaults still in it.
     */
    public String getConfigurationDataAsXml()
    {
        StringWriter writer = new StringWriter();
        JAXB.marshal(this.configurationData, writer);
        return writer.toString();
    }
    
    public List<String> validate (ConfigurationData configTransfer)
    {
        return configurationValidator.validate(configTransfer);
    }
    
    public void addDefaults (ConfigurationData configurationData)
    {
        configurationDefaultSetter.addDefaults(configurationData);
    }
    
    /**
     * Builds a fresh defaulted IdpConfiguration on each call, so callers can change it freely.
     */
    public IdpConfiguration getDefaultIdpConfiguration ()
    {
        IdpConfiguration ret = new IdpConfiguration();
        configurationDefaultSetter.addDefaults(ret);
        return ret;
    }
    
    /**
     * Assigns ids 1 to n in list order and keeps an id only if it already equals its position. For
     * example, ids [1, 5, null] become [1, 2, 3]: 1 is kept, 5 is set to 2 and null is set to 3.
     */
    public void renumberIdps(ConfigurationData configurationData)
    {
        int newIndex = 1;
        for (IdpConfiguration current : configurationData.idpConfigurations)
        {
            Integer currentId = current.getId();
            if (currentId != null && currentId.intValue() == newIndex)
            {
                logger.debug("Keeping IdP id {}", currentId);
            }
            else
            {
                current.setId(newIndex);
                logger.info("Renumbering IdP, setting id from {} to {}", currentId, newIndex);
            }
            newIndex++;
        }
    }

}
