/*
 * Fills blank settings of a ConfigurationData with default values, and removes values equal to
 * those defaults before the configuration is stored. addSamlDefaults works in place, on the
 * top-level fields and on each SAML identity provider entry. clearDefaults works on a copy and
 * leaves its argument untouched. The default values come from the Defaults constants and from the
 * public getters at the end, which draw on the host's canonical base URL, its user directories and
 * Service Desk detection.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.atlasuser.api.directory.AtlasDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the default values of the configuration, and strips them before it is stored. Hosts with defaults of their own
 * subclass it; for the others it is the bean itself.
 */
@ConfluenceComponent("configurationDefaultSetter")
@BambooComponent("configurationDefaultSetter")
public class ConfigurationDefaultSetter
{
    private final static Logger         logger = LoggerFactory.getLogger(ConfigurationDefaultSetter.class);

    /**
     * Supplies the canonical base URL used to build the default entity id.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Source of the directories scanned for the first active, writable one.
     */
    private final DirectoryAdapter directoryAdapter;
    /**
     * Decides whether the Service Desk error page default applies on this host.
     */
    private final JiraServiceDeskDetector jiraServiceDeskDetector;

    @Inject
    public ConfigurationDefaultSetter(ApplicationProperties applicationProperties, DirectoryAdapter directoryAdapter,
            JiraServiceDeskDetector jiraServiceDeskDetector)
    {
        this.applicationProperties = applicationProperties;
        this.directoryAdapter = directoryAdapter;
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;
    }

    /**
     * Walks every identity provider entry first and then the top-level fields. SAML entries get
     * their full defaults. Any other entry only has a null attribute transformation list replaced
     * by an empty one.
     */
    public void addSamlDefaults(@Nonnull ConfigurationData configurationData, boolean newConfig)
    {
        for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations)
        {
            if (idpConfig instanceof SamlIdpConfigurationData)
            {
                addSamlDefaults((SamlIdpConfigurationData) idpConfig);
            }
            else if (idpConfig.attributeTransformations == null)
            {
                idpConfig.attributeTransformations = new ArrayList<>();
            }
        }

        // These lists are seeded only for a new configuration and only when empty. An existing
        // configuration whose lists were cleared keeps them empty.
        if (newConfig)
        {
            if (configurationData.nonSsoDestinations.isEmpty())
            {
                configurationData.nonSsoDestinations = getDefaultNonSsoUrls();
            }
            if (configurationData.nonSsoUserAgents.isEmpty())
            {
                configurationData.nonSsoUserAgents = getDefaultNonSsoUserAgents();
            }
            if (configurationData.enforceSsoDestinations.isEmpty())
            {
                configurationData.enforceSsoDestinations = getDefaultEnforceSsoUrls();
            }
        }

        // Each check below uses isBlank, so a null value and a value of only spaces both receive
        // the default.
        if (isBlank(configurationData.entityId))
        {
            logger.info("Setting entityId to default");
            configurationData.entityId = getDefaultEntityId();
        }

        if (isBlank(configurationData.sessionCookieName))
        {
            configurationData.sessionCookieName = getSessionIdCookieName();
        }

        if (isBlank(configurationData.defaultRedirectUrl))
        {
            configurationData.defaultRedirectUrl = Defaults.DEFAULT_REDIRECT_URL;
        }

        if (isBlank(configurationData.loggedOutPageTemplate))
        {
            logger.info("Setting loggedOutPageTempate to default");
            configurationData.loggedOutPageTemplate = Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE;
        }

        if (isBlank(configurationData.loggedInPageTemplate))
        {
            logger.info("Setting loggedInPageTemplate to default");
            configurationData.loggedInPageTemplate = Defaults.DEFAULT_LOGGEDINPAGETEMPLATE;
        }

        if (isBlank(configurationData.errorPageTemplate))
        {
            logger.info("Setting errorPageTempate to default");
            configurationData.errorPageTemplate = Defaults.DEFAULT_ERRORPAGETEMPLATE;
        }

        if (isBlank(configurationData.idpSelectionPageTemplate))
        {
            logger.info("Setting idpSelectionPageTemplate to default");
            configurationData.idpSelectionPageTemplate = Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE;
        }

        // The Service Desk template gets its default only when the host is detected as Service
        // Desk. On other hosts a blank value stays blank.
        if (isBlank(configurationData.serviceDeskErrorPageTemplate) && jiraServiceDeskDetector.isJiraServiceDesk())
        {
            logger.info("Setting serviceDeskErrorPageTemplate to default");
            configurationData.serviceDeskErrorPageTemplate = Defaults.DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE;
        }

        if (isBlank(configurationData.idpByEmailPageTemplate))
        {
            logger.info("Setting idpByEmailPageTemplate to default");
            configurationData.idpByEmailPageTemplate = Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE;
        }

        if (isBlank(configurationData.idpByEmailPageJavaScript))
        {
            configurationData.idpByEmailPageJavaScript = Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT;
        }

        if (isBlank(configurationData.idpButtonsPageTemplate))
        {
            configurationData.idpButtonsPageTemplate = Defaults.DEFAULT_IDP_BUTTONS_PAGETEMPLATE;
        }
    }

    /**
     * Copies the argument and then nulls each listed field whose value exactly equals its default,
     * leaving only customized values. The match is exact, so a template that differs from the
     * default by a trailing space is kept. entityId, sessionCookieName and the three URL and user
     * agent lists are not cleared here.
     */
    public ConfigurationData clearDefaults(ConfigurationData configurationDataToClear)
    {
        ConfigurationData configurationData = new ConfigurationData(configurationDataToClear);

        for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations)
        {
            if (idpConfig instanceof SamlIdpConfigurationData)
            {
                clearDefaults((SamlIdpConfigurationData) idpConfig);
            }
        }
        // Follows the same null-if-equal rule as clearIfDefault, written out so the clearing is
        // logged.
        if (Defaults.DEFAULT_REDIRECT_URL.equals(configurationData.defaultRedirectUrl))
        {
            logger.debug("defaultRedirectUrl is default, clearing");
            configurationData.defaultRedirectUrl = null;
        }
        configurationData.loggedOutPageTemplate = clearIfDefault(configurationData.loggedOutPageTemplate, Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE);
        configurationData.loggedInPageTemplate = clearIfDefault(configurationData.loggedInPageTemplate, Defaults.DEFAULT_LOGGEDINPAGETEMPLATE);
        configurationData.errorPageTemplate = clearIfDefault(configurationData.errorPageTemplate, Defaults.DEFAULT_ERRORPAGETEMPLATE);
        configurationData.idpSelectionPageTemplate = clearIfDefault(configurationData.idpSelectionPageTemplate, Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE);
        configurationData.serviceDeskErrorPageTemplate = clearIfDefault(configurationData.serviceDeskErrorPageTemplate, Defaults.DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE);
        configurationData.idpByEmailPageTemplate = clearIfDefault(configurationData.idpByEmailPageTemplate, Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE);
        configurationData.idpByEmailPageJavaScript = clearIfDefault(configurationData.idpByEmailPageJavaScript, Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT);
        configurationData.idpButtonsPageTemplate = clearIfDefault(configurationData.idpButtonsPageTemplate, Defaults.DEFAULT_IDP_BUTTONS_PAGETEMPLATE);

        return configurationData;
    }
    
    /**
     * Fills defaults on one SAML entry in place. A missing transformation list receives one entry
     * mapping ATTR_NAMEID to ATTR_NAME with a SYSTEM target. A list that already exists, even an
     * empty one, is left alone.
     */
    public void addSamlDefaults(@Nonnull SamlIdpConfigurationData idpConfig)
    {
        if (isBlank(idpConfig.relayStateParameterName))
        {
            logger.debug("Setting RelayState parameter name to default {}", Defaults.DEFAULT_RELAYSTATE_PARAMETER);
            idpConfig.relayStateParameterName = Defaults.DEFAULT_RELAYSTATE_PARAMETER;
        }
        if (idpConfig.attributeTransformations == null)
        {
            idpConfig.attributeTransformations = new ArrayList<>();
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.create("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME"));
        }
        // Picks the first directory, in the order getDirectories returns them, that is both active
        // and writable. When none qualifies, the id stays null and the search runs again on the
        // next call.
        if (idpConfig.directoryIdForNewUsers == null)
        {
            directoryAdapter.getDirectories().stream()
                    .filter(directory -> directory.isActive() && directory.isWritable())
                    .map(AtlasDirectory::getId)
                    .findFirst()
                    .ifPresent(id -> idpConfig.directoryIdForNewUsers = id);
        }
    }

    /**
     * Only the RelayState parameter name is removed, so the default transformation list and the
     * chosen directory stay stored.
     */
    private void clearDefaults(SamlIdpConfigurationData idpConfig)
    {
        if (Defaults.DEFAULT_RELAYSTATE_PARAMETER.equals(idpConfig.relayStateParameterName))
        {
            logger.debug("relayStateParameterName is default, clearing it");
            idpConfig.relayStateParameterName = null;
        }        
    }

    /**
     * Objects.equals lets a null value pass without throwing. A value equal to the default becomes
     * null, and anything else is returned unchanged.
     */
    private static String clearIfDefault(String value, String defaultValue)
    {
        return Objects.equals(value, defaultValue) ? null : value;
    }

    /**
     * Null, empty and whitespace-only strings count as blank, while " x " does not.
     */
    private static boolean isBlank(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The SP entity id used when none is configured: the SSO URL of the host, as the first versions had it.
     */
    public String getDefaultEntityId()
    {
        // Computed on every call, so it follows the canonical base URL at the moment a blank
        // entity id is filled.
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL) + Defaults.SSO_LOGIN_URL;
    }

    @Nonnull
    public List<String> getDefaultEnforceSsoUrls()
    {
        // Returns a new mutable list on each call, so a caller can add to it without changing
        // later defaults.
        return new ArrayList<>();
    }

    @Nonnull
    public List<String> getDefaultNonSsoUrls()
    {
        // Built anew from the Defaults constant through Utils.splitString on each call, like the
        // user agent list below.
        return Utils.splitString(Defaults.NON_SSO_DESTINATIONS);
    }

    @Nonnull
    public List<String> getDefaultNonSsoUserAgents()
    {
        return Utils.splitString(Defaults.NON_SSO_USER_AGENTS);
    }

    @Nonnull
    public String getSessionIdCookieName()
    {
        // Fixed to the standard servlet session cookie name, used when no session cookie name is
        // configured.
        return "JSESSIONID";
    }
}
