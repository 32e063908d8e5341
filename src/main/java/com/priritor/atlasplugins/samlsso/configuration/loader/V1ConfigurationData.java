/*
 * Models the version-1 layout of the stored SSO configuration as plain public fields bound from
 * XML, and ignores unknown JSON properties. Beyond holding values, its one job is
 * migrateToNewerModelVersion. That method copies settings into a new V2ConfigurationData, converts
 * each V1IdpConfiguration through that class's own migration step, and marks the result as version
 * 2. This layout has no metadata field, so the metadata getter returns null and the setter does
 * nothing.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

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

/**
 * FIELD access binds the public instance fields directly, and the static constants are marked
 * XmlTransient as well. Inclusion.ALWAYS makes Jackson write null properties too.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class V1ConfigurationData implements VersionedConfigurationData {

    @XmlTransient
    public final static int CURRENT_VERSION = 1;
    @XmlTransient
    private final static Logger logger = LoggerFactory.getLogger(V1ConfigurationData.class);

    /**
     * A no-argument constructor is needed so JAXB and Jackson can create the object before filling
     * its fields.
     */
    public V1ConfigurationData() {
    }

    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean overrideLogoutUrl;
    public String logoutUrl;
    public boolean enableUserForLogin;
    public String userGroupForEnablement;
    /**
     * Initialised defaults such as redirectWithPOST true, enforce flags true and clockSkew 60 stay
     * in place when a stored document lacks the element, because JAXB only overwrites the fields
     * it finds.
     */
    public boolean redirectWithPOST = true;
    public boolean enableIdPSelection;
    public String jiraGroups;
    public String licenseString;
    public String useridTransformationRegex;
    public String useridTransformationReplacement;
    public String errorPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;
    public boolean enableIdPSelectionByEmailAddress;
    public String groupsToAddUserTo;
    /**
     * In this model each of these is a single string; the migration copies nonSsoDestinations,
     * nonSsoUserAgents and enforceSsoDestinations into V2 unchanged.
     */
    public String nonSsoDestinations;
    public String nonSsoUserAgents;
    public String enforceSsoDestinations;
    public String jiraIssueCollectors;
    public boolean redirectServiceDeskLogin;
    public boolean redirectDashboardUrl;
    public boolean setRememberMeCookie = false;
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;
    public int clockSkew = 60;

    /**
     * Trims the string, then turns each newline into a comma, e.g. "/a\n/b\n" becomes "/a,/b";
     * null is returned as null.
     */
    protected static String newLinesToSeparators(String string) {

        if (string == null) {
            return null;
        }

        return string.trim().replaceAll("\n", ",");
    }

    /**
     * Works in the reverse direction without trimming, e.g. "/a,/b" becomes "/a\n/b"; null is
     * returned as null.
     */
    protected static String separatorsToNewLines(String string) {

        if (string == null) {
            return null;
        }

        return string.replaceAll(",", "\n");
    }

    public String licenseMessage;
    public boolean licensed;

    public Map<String, Long> directoryList;

    @XmlElementWrapper(name="idpConfigurations")
    @XmlElement(name="idpConfiguration")
    public List<V1IdpConfiguration> idpConfigurations = new ArrayList<V1IdpConfiguration>();

    public V1IdpConfiguration defaultIdpConfiguration;

    @Override
    public int getVersion() {

        // Returns a fixed 1 that matches CURRENT_VERSION instead of reading a stored field.
        return 1;
    }

    @Override
    public MetadataInformation getMetadataInformation() {

        // Always null, so the loader's null check calls the no-op setter below and no metadata is
        // kept for this version.
        return null;
    }

    @Override
    public void setMetadataInformation(MetadataInformation metadataInformation) {

        // this model version has no metadata information field
    }

    /**
     * Builds the next model by hand. The version field is set to CURRENT_VERSION + 1, i.e. 2, and
     * scalar settings are copied as they are. redirectWithPOST, redirectDashboardUrl,
     * licenseString, licenseMessage, licensed, directoryList and defaultIdpConfiguration are not
     * assigned on the new object, so it keeps whatever it initialises them to.
     */
    @Override
    public V2ConfigurationData migrateToNewerModelVersion() {

        logger.debug("Migrating ConfigurationData from version 1 to 2.");
        V2ConfigurationData migratedConfigurationData = new V2ConfigurationData();
        migratedConfigurationData.version = CURRENT_VERSION + 1; // this is the version being migrated to
        migratedConfigurationData.defaultRedirectUrl = this.defaultRedirectUrl;
        migratedConfigurationData.overrideLoginUrl = this.overrideLoginUrl;
        migratedConfigurationData.overrideLogoutUrl = this.overrideLogoutUrl;
        migratedConfigurationData.logoutUrl = this.logoutUrl;
        migratedConfigurationData.enableUserForLogin = this.enableUserForLogin;
        migratedConfigurationData.userGroupForEnablement = this.userGroupForEnablement;
        migratedConfigurationData.enableIdPSelection = this.enableIdPSelection;
        migratedConfigurationData.enableIdPSelectionByEmailAddress = this.enableIdPSelectionByEmailAddress;
        migratedConfigurationData.jiraGroups = this.jiraGroups;
        migratedConfigurationData.useridTransformationRegex = this.useridTransformationRegex;
        migratedConfigurationData.useridTransformationReplacement = this.useridTransformationReplacement;
        migratedConfigurationData.errorPageTemplate = this.errorPageTemplate;
        migratedConfigurationData.loggedOutPageTemplate = this.loggedOutPageTemplate;
        migratedConfigurationData.idpSelectionPageTemplate = this.idpSelectionPageTemplate;
        migratedConfigurationData.idpByEmailPageTemplate = this.idpByEmailPageTemplate;
        migratedConfigurationData.serviceDeskErrorPageTemplate = this.serviceDeskErrorPageTemplate;
        migratedConfigurationData.groupsToAddUserTo = this.groupsToAddUserTo;
        migratedConfigurationData.nonSsoDestinations = this.nonSsoDestinations;
        migratedConfigurationData.nonSsoUserAgents = this.nonSsoUserAgents;
        migratedConfigurationData.enforceSsoDestinations = this.enforceSsoDestinations;
        migratedConfigurationData.jiraIssueCollectors = this.jiraIssueCollectors;
        migratedConfigurationData.redirectServiceDeskLogin = this.redirectServiceDeskLogin;
        migratedConfigurationData.setRememberMeCookie = this.setRememberMeCookie;
        migratedConfigurationData.enforceResponseValidityDates = this.enforceResponseValidityDates;
        migratedConfigurationData.enforceResponseIDUniqueness = this.enforceResponseIDUniqueness;
        migratedConfigurationData.clockSkew = this.clockSkew;

        // migrate all IdP configurations
        for (V1IdpConfiguration v1 : this.idpConfigurations) {
            // Entries are migrated in list order; an empty list leaves the V2 list with nothing
            // added, and the V2 list must already exist for add to succeed.
            migratedConfigurationData.idpConfigurations.add(v1.migrateToNewerModelVersion());
        }

        return migratedConfigurationData;
    }

}
