/*
 * Holds the version 2 plugin settings as a JAXB and Jackson mapped bean and converts them into the
 * version 3 model. equals and clone walk the declared fields by reflection and handle the
 * idpConfigurations list separately, so its entries are compared and copied one by one.
 * migrateToNewerModelVersion copies or converts each carried setting. It also folds the per-IdP
 * request header and email domain settings, plus the global no-SSO header, into V3 selection
 * lists, and fills V3-only fields with fixed values. Static helpers convert between
 * newline-separated and comma-separated lists and build versioned settings keys.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public final class V2ConfigurationData implements Cloneable, VersionedConfigurationData {
    @XmlTransient
    public static final int CURRENT_VERSION = 2;

    @XmlTransient
    private final static Logger logger = LoggerFactory.getLogger(V2ConfigurationData.class);

    /**
     * Defaults to 0. getVersion ignores this field and reports CURRENT_VERSION, and migration sets
     * the V3 counterpart to 3 directly.
     */
    public int version = 0;

    // General settings
    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean overrideLogoutUrl;
    public boolean preventLoginForm;
    public String logoutUrl;
    public boolean enableUserForLogin;
    public String userGroupForEnablement;
    /**
     * During migration, enableIdPSelection takes precedence over enableIdPSelectionByEmailAddress.
     */
    public boolean enableIdPSelection;
    public String jiraGroups;
    public String useridTransformationRegex;
    public String useridTransformationReplacement;
    // Templates
    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;
    public boolean enableIdPSelectionByEmailAddress;
    // Advanced
    public String groupsToAddUserTo;
    public String nonSsoDestinations;
    public String nonSsoUserAgents;
    public String enforceSsoDestinations;
    public String jiraIssueCollectors;
    public boolean redirectServiceDeskLogin;
    public boolean setRememberMeCookie = false;
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    /**
     * The misspelled name is the serialized element name under field access, so renaming it would
     * stop stored data from binding. Migration maps it to includeSigningCertificateInMetadata.
     */
    public boolean includeSigingCertificateInMetadata = true;
    public boolean includeEncryptionCertificateInMetadata = false;
    /**
     * When non-blank, migration turns this into a header selection entry with id -1. A blank
     * nossoRequestHeaderValue falls back to .* there.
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
     * Initialized so a freshly built instance has a non-null metadataInformation. Both clone and
     * migration pass this same object on rather than copying it.
     */
    public MetadataInformation metadataInformation = new MetadataInformation();

    /**
     * Serialized as an idpConfigurations element wrapping one idpConfiguration element per entry.
     * List order matters to equals and sets the order of the V3 selection entries.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<V2IdpConfiguration> idpConfigurations = new ArrayList<V2IdpConfiguration>();

    /**
     * Compared through V2IdpConfiguration.equals in the reflective loop and shared by reference in
     * clone. Migration does not carry it into the V3 model.
     */
    public V2IdpConfiguration defaultIdpConfiguration;

    /**
     * Two instances are equal when their IdP lists match entry by entry in the same order and
     * every other declared field is either null in both or equal by equals. Primitive fields are
     * compared as boxed values, and the first differing plain field is logged at debug level.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null)
            return false;
        else if (otherObject instanceof V2ConfigurationData) {
            V2ConfigurationData other = (V2ConfigurationData) otherObject;
            // Lists of different length differ at once, before any reflection runs.
            if (idpConfigurations.size() != other.idpConfigurations.size())
                return false;
            for (int i = 0; i < idpConfigurations.size(); i++) {
                if (!idpConfigurations.get(i).equals(other.idpConfigurations.get(i)))
                    return false;
            }

            // getDeclaredFields also returns the static constants and the logger. These hold the
            // same values for both objects, so they never cause a mismatch.
            Field[] fields = this.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (!fields[i].getName().equals("idpConfigurations")) {
                    try {
                        Object thisField = fields[i].get(this);
                        Object otherField = fields[i].get(other);
                        if (thisField == null && otherField != null) {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }
                        if (thisField != null && otherField == null) {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }
                        if (thisField != null && otherField != null && !thisField.equals(otherField)) {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }
                    } catch (Exception e) {
                        // Reflective access failures are rethrown unchecked because equals cannot
                        // declare checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Returns a copy whose IdP list holds fresh clones of each entry. Every other instance field,
     * including the maps, metadataInformation and defaultIdpConfiguration, refers to the same
     * object as in this instance.
     */
    public V2ConfigurationData clone() {
        V2ConfigurationData ret = new V2ConfigurationData();
        for (V2IdpConfiguration idpconfig : idpConfigurations) {
            ret.idpConfigurations.add(idpconfig.clone());
        }

        Field[] fields = this.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            // Static fields are skipped because the final ones cannot be set reflectively.
            // idpConfigurations is skipped so the cloned list built above is not replaced by this
            // instance's list.
            if (!fields[i].getName().equals("idpConfigurations") && !Modifier.isStatic(fields[i].getModifiers())) {
                try {
                    fields[i].set(ret, fields[i].get(this));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return ret;
    }

    /**
     * Trims outer whitespace first so a trailing newline leaves no empty last entry; for example,
     * a newline b newline becomes a,b. A null input returns null.
     */
    protected static String newLinesToSeparators(String string) {
        if (string == null)
            return null;

        return string.trim().replaceAll("\n", ",");
    }

    /**
     * Converts in the reverse direction without trimming; for example, a,b becomes a newline b. A
     * null input returns null.
     */
    protected static String separatorsToNewLines(String string) {
        if (string == null)
            return null;

        return string.replaceAll(",", "\n");
    }

    /**
     * Shortcut for the versioned form of the key.
     */
    public final static String getPluginSettingsKey(String parameter) {
        return getPluginSettingsKey(parameter, true);
    }

    /**
     * Versioned keys embed CURRENT_VERSION: parameter clockSkew gives
     * com.priritor.atlasplugins.samlsso:2:clockSkew, or
     * com.priritor.atlasplugins.samlsso:clockSkew when versioned is false.
     */
    public final static String getPluginSettingsKey(String parameter, boolean versioned) {
        if (versioned)
            return "com.priritor.atlasplugins.samlsso:" + V2ConfigurationData.CURRENT_VERSION + ":" + parameter;
        else
            return "com.priritor.atlasplugins.samlsso:" + parameter;
    }

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Builds a fresh V3 object. Strings, enums and metadataInformation are handed over by
     * reference. Several fields get no assignment here and so do not reach the V3 object:
     * userGroupForEnablement, jiraGroups, the global userid transformation fields, signRequests,
     * directoryList, bindingList, nameIdFormatList and defaultIdpConfiguration.
     */
    @Override
    public V3ConfigurationData migrateToNewerModelVersion() {
        logger.debug("Migrating ConfigurationData from version 2 to 3.");
        V3ConfigurationData migratedConfigurationData = new V3ConfigurationData();

        migratedConfigurationData.version = 3;
        // General
        migratedConfigurationData.defaultRedirectUrl = this.defaultRedirectUrl;
        migratedConfigurationData.overrideLoginUrl = this.overrideLoginUrl;
        migratedConfigurationData.preventLoginForm = this.preventLoginForm;
        // The boolean becomes an enum: true maps to REDIRECT_ALL and false to NO_REDIRECTION.
        if (this.overrideLogoutUrl)
            migratedConfigurationData.overrideLoggedOutUrlMethod = PluginConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_ALL;
        else
            migratedConfigurationData.overrideLoggedOutUrlMethod = PluginConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION;
        migratedConfigurationData.logoutUrl = this.logoutUrl;
        migratedConfigurationData.enableUserForLogin = this.enableUserForLogin;
        // The selection page wins when both flags are set, and with neither set the method falls
        // to FIRST. For example, enableIdPSelection false with enableIdPSelectionByEmailAddress
        // true gives EMAIL.
        if (this.enableIdPSelection)
            migratedConfigurationData.idpSelectionMethod = PluginConfiguration.IdpSelectionMethod.SELECTIONPAGE;
        else if (this.enableIdPSelectionByEmailAddress)
            migratedConfigurationData.idpSelectionMethod = PluginConfiguration.IdpSelectionMethod.EMAIL;
        else
            migratedConfigurationData.idpSelectionMethod = PluginConfiguration.IdpSelectionMethod.FIRST;

        // Templates
        migratedConfigurationData.errorPageTemplate = this.errorPageTemplate;
        migratedConfigurationData.loggedInPageTemplate = this.loggedInPageTemplate;
        migratedConfigurationData.loggedOutPageTemplate = this.loggedOutPageTemplate;
        migratedConfigurationData.idpSelectionPageTemplate = this.idpSelectionPageTemplate;
        migratedConfigurationData.idpByEmailPageTemplate = this.idpByEmailPageTemplate;
        migratedConfigurationData.serviceDeskErrorPageTemplate = this.serviceDeskErrorPageTemplate;

        // Advanced settings
        migratedConfigurationData.groupsToAddUserTo = Utils.splitString(this.groupsToAddUserTo);
        migratedConfigurationData.nonSsoDestinations = Utils.splitString(this.nonSsoDestinations);
        migratedConfigurationData.nonSsoUserAgents = Utils.splitString(this.nonSsoUserAgents);
        migratedConfigurationData.enforceSsoDestinations = Utils.splitString(this.enforceSsoDestinations);
        migratedConfigurationData.jiraIssueCollectors = Utils.splitString(this.jiraIssueCollectors);
        migratedConfigurationData.redirectServiceDeskLogin = this.redirectServiceDeskLogin;
        migratedConfigurationData.setRememberMeCookie = this.setRememberMeCookie;
        migratedConfigurationData.enforceResponseValidityDates = this.enforceResponseValidityDates;
        migratedConfigurationData.enforceResponseIDUniqueness = this.enforceResponseIDUniqueness;
        migratedConfigurationData.includeSigningCertificateInMetadata = this.includeSigingCertificateInMetadata;
        migratedConfigurationData.includeEncryptionCertificateInMetadata = this.includeEncryptionCertificateInMetadata;
        // There was no entity ID in v2 configuration, putting null here
        migratedConfigurationData.entityId = null;
        migratedConfigurationData.privateKeyPEM = this.privateKeyPEM;
        migratedConfigurationData.certificatePEM = this.certificatePEM;
        migratedConfigurationData.clockSkew = this.clockSkew;
        migratedConfigurationData.skipBaseUrlCheck = this.skipBaseUrlCheck;
        // The V3-only tracker settings get fixed starting values: 48 hours of storage and a 60
        // minute cleanup interval.
        migratedConfigurationData.trackerStorageHours = 48;
        migratedConfigurationData.trackerCleanupIntervalInMinutes = 60;

        // Service Provider Metadata
        migratedConfigurationData.metadataInformation = this.metadataInformation;

        // IdP Configurations
        for (V2IdpConfiguration v2 : this.idpConfigurations) {
            migratedConfigurationData.idpConfigurations.add(v2.migrateToNewerModelVersion());
            // Restore HeaderValueIdpId from IdP config
            if (v2.requestHeader != null && !v2.requestHeader.trim().isEmpty()) {
                String value;
                if (v2.requestHeaderValue != null && !v2.requestHeaderValue.trim().isEmpty())
                    value = v2.requestHeaderValue;
                else
                    value = ".*";
                HeaderValueIdpId requestHeader = new HeaderValueIdpId(v2.requestHeader, value, v2.id);
                migratedConfigurationData.requestHeadersForIdpSelection.add(requestHeader);
            }
            // Restore EmailDomainIdpId from IdP config
            for (String emailDomain : Utils.splitString(v2.emailDomains)) {
                emailDomain = emailDomain.replaceAll("\\.", "\\.");
                EmailDomainIdpId emailDomainIdP = new EmailDomainIdpId(emailDomain, v2.id);
                migratedConfigurationData.emailDomainsForIdpSelection.add(emailDomainIdP);
            }
        }

        // Restore No SSO header configuration
        if (this.nossoRequestHeader != null && !this.nossoRequestHeader.trim().isEmpty()) {
            String value;
            if (this.nossoRequestHeaderValue != null && !this.nossoRequestHeaderValue.trim().isEmpty())
                value = this.nossoRequestHeaderValue;
            else
                value = ".*";
            HeaderValueIdpId requestHeaderNoSSO = new HeaderValueIdpId(this.nossoRequestHeader, value, -1);
            migratedConfigurationData.requestHeadersForIdpSelection.add(requestHeaderNoSSO);
        }

        return migratedConfigurationData;
    }

    public MetadataInformation getMetadataInformation() {
        return metadataInformation;
    }

    public void setMetadataInformation(MetadataInformation metadataInformation) {
        this.metadataInformation = metadataInformation;
    }
}
