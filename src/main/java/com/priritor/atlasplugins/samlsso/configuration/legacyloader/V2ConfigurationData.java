/*
 * Holds the version 2 SSO plugin settings as a JAXB- and Jackson-bound bean and turns them into a
 * V3ConfigurationData. equals and clone walk the declared fields by reflection, and they treat the
 * idpConfigurations list separately so that each IdP entry is compared or cloned on its own.
 * migrateToNewerModelVersion copies the shared settings and maps the old boolean switches onto V3
 * enums. It also splits the separated-string fields into lists and builds header and email-domain
 * IdP routing entries from each V2IdpConfiguration and from the top-level no-SSO header. Static
 * helpers build plugin settings keys that carry this model's version number.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public final class V2ConfigurationData implements Cloneable, VersionedConfigurationData {
    /**
     * This is the model version the class represents; getVersion returns it, and versioned
     * settings keys embed it, as in "com.priritor.atlasplugins.samlsso:2:parameter".
     */
    @XmlTransient
    public static final int CURRENT_VERSION = 2;

    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(V2ConfigurationData.class);

    /**
     * Configuration Version for checking
     */
    public int version = 0;

    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean overrideLogoutUrl;
    public boolean preventLoginForm;
    public String logoutUrl;
    public boolean enableUserForLogin;
    public String userGroupForEnablement;
    public boolean enableIdPSelection;
    public String jiraGroups;
    public String useridTransformationRegex;
    public String useridTransformationReplacement;
    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;
    public boolean enableIdPSelectionByEmailAddress;
    /**
     * Like nonSsoDestinations, nonSsoUserAgents, enforceSsoDestinations and jiraIssueCollectors,
     * this is one string holding several entries, and migration splits it into a list with
     * Utils.splitString.
     */
    public String groupsToAddUserTo;
    public String nonSsoDestinations;
    public String nonSsoUserAgents;
    public String enforceSsoDestinations;
    public String jiraIssueCollectors;
    public boolean redirectServiceDeskLogin;
    public boolean setRememberMeCookie = false;
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public boolean includeSigingCertificateInMetadata = true;
    public boolean includeEncryptionCertificateInMetadata = false;
    /**
     * When this is non-blank, migration turns it into a routing entry with IdP id -1. The entry's
     * value is nossoRequestHeaderValue, or ".*" when that value is blank.
     */
    public String nossoRequestHeader = null;
    public String nossoRequestHeaderValue = null;
    public boolean signRequests = false;
    public String privateKeyPEM;
    public String certificatePEM;
    public int clockSkew = 60;
    public boolean skipBaseUrlCheck = false;

    public Map<String, Long> directoryList;
    public Map<String, String> bindingList;
    public Map<String, String> nameIdFormatList;
    /**
     * This starts as an empty instance. Both clone and migration pass on this same object, so the
     * copies share it with the source.
     */
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();
    
    /**
     * The list is kept in order, and equals compares entries pairwise by position, so the same
     * IdPs in a different order make two objects unequal.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<V2IdpConfiguration> idpConfigurations = new ArrayList<V2IdpConfiguration>();

    /**
     * migrateToNewerModelVersion does not carry this field over. equals compares it through
     * V2IdpConfiguration.equals, and clone shares the reference.
     */
    public V2IdpConfiguration defaultIdpConfiguration;

    /**
     * Compares the IdP list first, position by position, then every other declared field by
     * reflection. Two nulls count as equal and a null against a value does not; non-null values
     * use their own equals, so maps compare by content. Any reflection failure is rethrown wrapped
     * in a RuntimeException.
     */
    @Override
    public boolean equals(Object otherObject)
    {
        if (otherObject == null)
        {
            return false;
        }

        if (otherObject instanceof V2ConfigurationData)
        {
            V2ConfigurationData other = (V2ConfigurationData) otherObject;
            if (idpConfigurations.size() != other.idpConfigurations.size())
            {
                return false;
            }
            for (int i = 0; i < idpConfigurations.size(); i++)
            {
                if (!idpConfigurations.get(i).equals(other.idpConfigurations.get(i)))
                {
                    return false;
                }
            }

            // The array includes static fields such as CURRENT_VERSION and logger, which hold the
            // same value for both objects and so never cause a mismatch.
            Field[] fields = this.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (!fields[i].getName().equals("idpConfigurations"))
                {
                    try
                    {
                        Object thisField = fields[i].get(this);
                        Object otherField = fields[i].get(other);

                        if (thisField == null && otherField != null)
                        {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }

                        if (thisField != null && otherField == null)
                        {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }

                        if (thisField != null && !(otherField == null))
                        {
                            if (!thisField.equals(otherField))
                            {
                                logger.debug("{} differs", fields[i].getName());
                                return false;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }

            return true;

        }

        return false;
    }

    /**
     * Builds a copy whose IdP list holds a clone of each entry. Every other non-static field is
     * copied by reference and shared with the source, including the maps, metadataInformation and
     * defaultIdpConfiguration.
     */
    @Override
    public V2ConfigurationData clone()
    {
        V2ConfigurationData ret = new V2ConfigurationData();

        for (V2IdpConfiguration idpconfig : idpConfigurations)
        {
            ret.idpConfigurations.add(idpconfig.clone());
        }

        Field[] fields = this.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            // Static fields are skipped because setting the static final ones by reflection would
            // fail. idpConfigurations is skipped so that the list of clones built above is not
            // replaced by the source list.
            if (!fields[i].getName().equals("idpConfigurations") && !Modifier.isStatic(fields[i].getModifiers()))
            {
                try
                {
                    fields[i].set(ret, fields[i].get(this));
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }

        return ret;
    }

    /**
     * Trims the given text and turns its new lines into comma separators.
     */
    protected static String newLinesToSeparators(String string)
    {
        // Example: a line "a", a line "b" and a trailing newline become "a,b", because trim drops
        // the last newline before the replacement. Null stays null.
        if (string == null)
            return null;
        else
            return string.trim().replaceAll("\n", ",");
    }

    /**
     * Turns the comma separators of the given text into new lines.
     */
    protected static String separatorsToNewLines(String string)
    {
        // Example: "a,b" becomes "a" and "b" on two lines. No trimming happens here, and null
        // stays null.
        if (string == null)
            return null;
        else
            return string.replaceAll(",", "\n");
    }

    /**
     * This defaults to the versioned form, so getPluginSettingsKey("x") gives
     * "com.priritor.atlasplugins.samlsso:2:x".
     */
    public final static String getPluginSettingsKey(String parameter)
    {
        return getPluginSettingsKey(parameter, true);
    }

    /**
     * With versioned set to false the version segment is left out, giving
     * "com.priritor.atlasplugins.samlsso:x".
     */
    public final static String getPluginSettingsKey(String parameter, boolean versioned)
    {
        if (versioned)
        {
            return "com.priritor.atlasplugins.samlsso:" + CURRENT_VERSION + ":" + parameter;
        }
        else
        {
            return "com.priritor.atlasplugins.samlsso:" + parameter;
        }
    }

    /**
     * Returns the constant 2, not the version field, so a loaded object reports 2 whatever version
     * it stored.
     */
    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Builds a new V3ConfigurationData that shares this object's metadataInformation. jiraGroups,
     * userGroupForEnablement, the top-level userid transformation pair, signRequests,
     * directoryList, bindingList, nameIdFormatList and defaultIdpConfiguration are not copied.
     * Migrating each IdP also merges that IdP's idpAttributes into its own attributeMapping.
     */
    @Override
    public V3ConfigurationData migrateToNewerModelVersion()
    {

        logger.debug("Migrating ConfigurationData from version 2 to 3.");

        V3ConfigurationData migratedConfigurationData = new V3ConfigurationData();

        migratedConfigurationData.version = 3;

        migratedConfigurationData.defaultRedirectUrl = defaultRedirectUrl;
        migratedConfigurationData.overrideLoginUrl = overrideLoginUrl;
        migratedConfigurationData.preventLoginForm = preventLoginForm;

        // The boolean becomes an enum: true maps to REDIRECT_ALL and false maps to NO_REDIRECTION.
        if (overrideLogoutUrl)
        {
            migratedConfigurationData.overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_ALL;
        }
        else
        {
            migratedConfigurationData.overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION;
        }

        migratedConfigurationData.logoutUrl = logoutUrl;
        migratedConfigurationData.enableUserForLogin = enableUserForLogin;

        // The selection page takes precedence over email selection. For example, both flags true
        // give SELECTIONPAGE, and neither flag gives FIRST.
        if (enableIdPSelection)
        {
            migratedConfigurationData.idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.SELECTIONPAGE;
        }
        else if (enableIdPSelectionByEmailAddress)
        {
            migratedConfigurationData.idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.EMAIL;
        }
        else
        {
            migratedConfigurationData.idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;
        }

        migratedConfigurationData.errorPageTemplate = errorPageTemplate;
        migratedConfigurationData.loggedInPageTemplate = loggedInPageTemplate;
        migratedConfigurationData.loggedOutPageTemplate = loggedOutPageTemplate;
        migratedConfigurationData.idpSelectionPageTemplate = idpSelectionPageTemplate;
        migratedConfigurationData.idpByEmailPageTemplate = idpByEmailPageTemplate;
        migratedConfigurationData.serviceDeskErrorPageTemplate = serviceDeskErrorPageTemplate;

        migratedConfigurationData.groupsToAddUserTo = Utils.splitString(groupsToAddUserTo);
        migratedConfigurationData.nonSsoDestinations = Utils.splitString(nonSsoDestinations);
        migratedConfigurationData.nonSsoUserAgents = Utils.splitString(nonSsoUserAgents);
        migratedConfigurationData.enforceSsoDestinations = Utils.splitString(enforceSsoDestinations);
        migratedConfigurationData.jiraIssueCollectors = Utils.splitString(jiraIssueCollectors);

        migratedConfigurationData.redirectServiceDeskLogin = redirectServiceDeskLogin;
        migratedConfigurationData.setRememberMeCookie = setRememberMeCookie;
        migratedConfigurationData.enforceResponseValidityDates = enforceResponseValidityDates;
        migratedConfigurationData.enforceResponseIDUniqueness = enforceResponseIDUniqueness;

        migratedConfigurationData.includeSigningCertificateInMetadata = includeSigingCertificateInMetadata;
        migratedConfigurationData.includeEncryptionCertificateInMetadata = includeEncryptionCertificateInMetadata;

        // entityId has no V2 source, so it starts as null.
        migratedConfigurationData.entityId = null;
        migratedConfigurationData.privateKeyPEM = privateKeyPEM;
        migratedConfigurationData.certificatePEM = certificatePEM;
        migratedConfigurationData.clockSkew = clockSkew;
        migratedConfigurationData.skipBaseUrlCheck = skipBaseUrlCheck;

        // The tracker settings have no V2 source either, so they get fixed values of 48 and 60.
        migratedConfigurationData.trackerStorageHours = 48;
        migratedConfigurationData.trackerCleanupIntervalInMinutes = 60;

        migratedConfigurationData.metadataInformation = metadataInformation;

        // IdPs are migrated in list order. Each one can also add one header routing entry plus one
        // email-domain entry per listed domain, and all of these entries carry the IdP's id.
        for (V2IdpConfiguration v2:idpConfigurations)
        {
            migratedConfigurationData.idpConfigurations.add(v2.migrateToNewerModelVersion());

            // A missing or blank header value falls back to ".*". For example, header X with an
            // empty value yields the entry (X, ".*", id).
            if (v2.requestHeader != null && !v2.requestHeader.trim().isEmpty())
            {
                String value;

                if (v2.requestHeaderValue != null && !v2.requestHeaderValue.trim().isEmpty())
                {
                    value = v2.requestHeaderValue;
                }
                else
                {
                    value = ".*";
                }

                HeaderValueIdpId requestHeader = new HeaderValueIdpId(v2.requestHeader, value, v2.id);
                migratedConfigurationData.requestHeadersForIdpSelection.add(requestHeader);
            }

            //add emails as such so the SP IdP binding still works after migration
            for (String emailDomain:Utils.splitString(v2.emailDomains))
            {
                emailDomain = emailDomain.replaceAll("\\.", "\\.");
                
                // Each domain is bound to the IdP's id, so an IdP with three domains produces
                // three entries that all point at the same id.
                EmailDomainIdpId emailDomainIdP = new EmailDomainIdpId(emailDomain, v2.id);
                migratedConfigurationData.emailDomainsForIdpSelection.add(emailDomainIdP);
            }
        }

        // This entry is added after every IdP header entry, so it comes last in
        // requestHeadersForIdpSelection.
        if (nossoRequestHeader != null && !nossoRequestHeader.trim().isEmpty())
        {
            String value;

            if (nossoRequestHeaderValue != null && !nossoRequestHeaderValue.trim().isEmpty())
            {
                value = nossoRequestHeaderValue;
            }
            else
            {
                value = ".*";
            }

            HeaderValueIdpId requestHeaderNoSSO = new HeaderValueIdpId(nossoRequestHeader, value, -1); //id=-1 marks No SSO

            migratedConfigurationData.requestHeadersForIdpSelection.add(requestHeaderNoSSO);
        }

        return migratedConfigurationData;
    }

    @Override
    public MetadataInformation getMetadataInformation()
    {
        return metadataInformation;
    }

    /**
     * The setter takes the concrete MetadataInformationImpl, while the getter returns the
     * MetadataInformation interface.
     */
    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation)
    {
        this.metadataInformation = metadataInformation;
    }

}
