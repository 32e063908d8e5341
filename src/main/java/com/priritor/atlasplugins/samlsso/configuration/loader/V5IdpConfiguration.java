/*
 * Holds one identity provider's settings in the v5 layout, with JAXB binding the public fields
 * directly from XML and Jackson skipping unknown JSON properties while writing null fields too. An
 * instance is filled by deserialization or duplicated with the copy constructor.
 * migrateToNewerModelVersion then turns it into the current IdpConfiguration by copying each value
 * across, mapping only the v5 logout binding onto the newer enum through translate. compareTo
 * orders instances by weight, so sorting a list ranks providers by ascending weight.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * v5 model for Idp configurations, to be used for loading configurations from XML
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include= JsonSerialize.Inclusion.ALWAYS)
public class V5IdpConfiguration implements Comparable<V5IdpConfiguration>, VersionedIdPConfiguration {
    /**
     * Logout binding choices of the v5 layout. translate maps each constant to the
     * IdpConfiguration constant of the same name, because the two enum types are distinct.
     */
    public enum LogoutBinding {
        POST, REDIRECT, DISABLE
    }

    /**
     * Stays null unless something assigns it; the copy constructor and migration both carry it
     * over unchanged, null included.
     */
    public Integer id = null;
    /**
     * Sort key for compareTo. It is a boxed Integer, so a configuration read without a weight
     * holds null and cannot be compared.
     */
    public Integer weight;
    public String name;
    public String description;
    public String postBindingURL;
    public String postBindingLogoutURL;
    public String redirectBindingURL;
    public String redirectBindingLogoutURL;
    /**
     * These defaults stay when the XML omits the element: login over the POST binding, logout
     * disabled, and no NameID format in the request.
     */
    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
    public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;
    public String entityId;
    /**
     * With FIELD access, JAXB reads each entry from a certificate element nested inside a
     * certificates wrapper element.
     */
    @XmlElementWrapper(name="certificates")
    @XmlElement(name = "certificate")
    public List<String> certificates = new ArrayList<String>();
    public boolean useridMatchesNameId = true;
    public String relayStateParameterName = "RelayState";

    public String useridAttribute = null;
    public String fullnameAttribute = null;
    public String emailAttribute = null;
    public String groupAttribute = null;
    public String organizationAttribute = null;

    public AuthenticationAttribute authenticationAttribute = AuthenticationAttribute.USERNAME;

    @XmlElementWrapper(name="additionalAttributes")
    public Map<String, String> additionalAttributes = new HashMap<String, String>();

    @XmlElementWrapper(name="groupsForNewUsers")
    @XmlElement(name="groupForNewUsers")
    public List<String> groupsForNewUsers = new ArrayList<String>();

    @XmlElementWrapper(name="groupsForNewSdCustomers")
    @XmlElement(name="groupForNewSdCustomers")
    public List<String> groupsForNewSdCustomers = new ArrayList<String>();

    @XmlElementWrapper(name="organizationsForNewSdCustomers")
    @XmlElement(name="organizationForNewSdCustomers")
    public List<String> organizationsForNewSdCustomers = new ArrayList<String>();

    /**
     * Rule order in this list is kept by both the copy constructor and migration.
     */
    @XmlElementWrapper(name="useridTransformations")
    @XmlElement(name = "useridTransformation")
    public List<RegexAndReplacement> useridTransformations = new ArrayList<RegexAndReplacement>();

    @XmlElementWrapper(name="groupTransformations")
    @XmlElement(name = "groupTransformation")
    public List<RegexAndReplacement> groupTransformations = new ArrayList<RegexAndReplacement>();

    public boolean skipUntransformedGroups = false;

    @XmlElementWrapper(name="organizationTransformations")
    @XmlElement(name = "organizationTransformation")
    public List<RegexAndReplacement> organizationTransformations = new ArrayList<RegexAndReplacement>();

    public boolean skipUntransformedOrganizations = false;

    /**
     * Defaults to directory id 1 when the configuration does not set one.
     */
    public Long directoryIdForNewUsers = 1L;
    public boolean removeFromGroups = false;
    public boolean addNonExistingGroups = false;
    public boolean addNonExistingOrganizations = false;
    public boolean updateExisting  = false;
    public boolean enableUserUpdate = false;
    public boolean enableUserCreation = false;
    public boolean lowercaseConvert = false;
    public boolean lowercaseConvertGroups = false;

    public boolean signRequests = true;
    public String metadataurl;
    public String metadataxml;
    public boolean metadataignorecert;
    public boolean useMetadataxml = false;

    public boolean acceptUnsignedLogoutResponse = true;

    public boolean acceptUnsignedLogoutRequest = false;
    public boolean useUrlFromRequest = false;

    public boolean acceptLogoutRequestWithoutSessionIndex = false;

    /**
     * Declared as HashMap rather than Map. Both the copy constructor and migration allocate a new
     * HashMap and copy the entries into it, so the result never shares this map object.
     */
    @XmlElementWrapper(name="attributeMapping")
    public HashMap<String, String> attributeMapping = new HashMap<String, String>();


    public boolean includeProtocolBindingInRequest = true;

    public String frontendId = null;

    /**
     * JAXB and Jackson need this no-argument constructor to create the object before they fill its
     * public fields.
     */
    public V5IdpConfiguration() {}

    /**
     * Copies other field by field. Most lists and maps get new containers, and the user id and
     * group transformation rules are each duplicated through the RegexAndReplacement copy
     * constructor, so editing those rules on the copy leaves other unchanged. If one of the
     * collections read here is null in other, its addAll, putAll or forEach throws
     * NullPointerException.
     */
    public V5IdpConfiguration(V5IdpConfiguration other) {
        this.id = other.id;
        this.weight = other.weight;
        this.name = other.name;
        this.description = other.description;
        this.postBindingURL = other.postBindingURL;
        this.postBindingLogoutURL = other.postBindingLogoutURL;
        this.redirectBindingURL = other.redirectBindingURL;
        this.redirectBindingLogoutURL = other.redirectBindingLogoutURL;
        this.selectedLoginBinding = other.selectedLoginBinding;
        this.selectedLogoutBinding = other.selectedLogoutBinding;
        this.nameIdFormatInRequest = other.nameIdFormatInRequest;
        this.entityId = other.entityId;
        this.useUrlFromRequest = other.useUrlFromRequest;
        this.certificates = new ArrayList<String>();
        this.certificates.addAll(other.certificates);
        this.relayStateParameterName = other.relayStateParameterName;
        this.useridMatchesNameId = other.useridMatchesNameId;
        this.useridAttribute = other.useridAttribute;
        this.fullnameAttribute = other.fullnameAttribute;
        this.emailAttribute = other.emailAttribute;
        this.groupAttribute = other.groupAttribute;
        this.organizationAttribute = other.organizationAttribute;
        this.organizationsForNewSdCustomers = new ArrayList<String>();
        this.organizationsForNewSdCustomers.addAll(other.organizationsForNewSdCustomers);
        this.acceptUnsignedLogoutResponse = other.acceptUnsignedLogoutResponse;
        this.acceptUnsignedLogoutRequest = other.acceptUnsignedLogoutRequest;
        this.acceptLogoutRequestWithoutSessionIndex = other.acceptLogoutRequestWithoutSessionIndex;
        this.authenticationAttribute = other.authenticationAttribute;
        // additionalAttributes already holds the empty HashMap from its field initializer, so
        // putAll fills a map that belongs only to this copy.
        this.additionalAttributes.putAll(other.additionalAttributes);
        this.groupsForNewUsers = other.groupsForNewUsers;
        this.groupsForNewSdCustomers = other.groupsForNewSdCustomers;
        // Each rule is cloned before it is added. For example, two rules in other give two new
        // RegexAndReplacement objects here, in the same order.
        other.useridTransformations.forEach(regexAndReplacement -> this.useridTransformations.add(new RegexAndReplacement(regexAndReplacement)));
        this.skipUntransformedGroups = other.skipUntransformedGroups;
        other.groupTransformations.forEach(regexAndReplacement -> this.groupTransformations.add(new RegexAndReplacement(regexAndReplacement)));
        this.skipUntransformedOrganizations = other.skipUntransformedOrganizations;
        this.organizationTransformations.addAll(other.organizationTransformations);
        this.directoryIdForNewUsers = other.directoryIdForNewUsers;
        this.removeFromGroups = other.removeFromGroups;
        this.updateExisting = other.updateExisting;
        this.addNonExistingGroups = other.addNonExistingGroups;
        this.addNonExistingOrganizations = other.addNonExistingOrganizations;
        this.enableUserUpdate = other.enableUserUpdate;
        this.enableUserCreation = other.enableUserCreation;
        this.lowercaseConvert = other.lowercaseConvert;
        this.lowercaseConvertGroups = other.lowercaseConvertGroups;
        this.signRequests = other.signRequests;
        this.includeProtocolBindingInRequest = other.includeProtocolBindingInRequest;
        this.metadataurl = other.metadataurl;
        this.metadataxml = other.metadataxml;
        this.metadataignorecert = other.metadataignorecert;
        this.useMetadataxml = other.useMetadataxml;
        this.attributeMapping = new HashMap<>();
        this.attributeMapping.putAll(other.attributeMapping);
        this.frontendId = other.frontendId;
    }

    /**
     * Builds the current-model IdpConfiguration from these v5 settings and returns a new object,
     * leaving this one unchanged. Every value except the logout binding is copied as is. The
     * transformation rule objects are added to the migrated lists without being cloned.
     */
    @Override
    public IdpConfiguration migrateToNewerModelVersion() {
        IdpConfiguration migrated = new IdpConfiguration();
        migrated.id = this.id;
        migrated.weight = this.weight;
        migrated.name = this.name;
        migrated.description = this.description;
        migrated.postBindingURL = this.postBindingURL;
        migrated.postBindingLogoutURL = this.postBindingLogoutURL;
        migrated.redirectBindingURL = this.redirectBindingURL;
        migrated.redirectBindingLogoutURL = this.redirectBindingLogoutURL;
        migrated.selectedLoginBinding = this.selectedLoginBinding;
        // The v5 and current LogoutBinding are different enum types, so the value goes through
        // translate; for example, REDIRECT becomes IdpConfiguration.LogoutBinding.REDIRECT.
        migrated.selectedLogoutBinding = translate(this.selectedLogoutBinding);
        migrated.nameIdFormatInRequest = this.nameIdFormatInRequest;
        migrated.entityId = this.entityId;
        migrated.useUrlFromRequest = this.useUrlFromRequest;
        // certificates, organizationsForNewSdCustomers and attributeMapping get new containers
        // here, so later edits to the migrated collections do not reach this object's collections.
        migrated.certificates = new ArrayList<String>();
        migrated.certificates.addAll(this.certificates);
        migrated.relayStateParameterName = this.relayStateParameterName;
        migrated.useridMatchesNameId = this.useridMatchesNameId;
        migrated.useridAttribute = this.useridAttribute;
        migrated.fullnameAttribute = this.fullnameAttribute;
        migrated.emailAttribute = this.emailAttribute;
        migrated.groupAttribute = this.groupAttribute;
        migrated.organizationAttribute = this.organizationAttribute;
        migrated.organizationsForNewSdCustomers = new ArrayList<String>();
        migrated.organizationsForNewSdCustomers.addAll(this.organizationsForNewSdCustomers);
        migrated.acceptUnsignedLogoutResponse = this.acceptUnsignedLogoutResponse;
        migrated.acceptUnsignedLogoutRequest = this.acceptUnsignedLogoutRequest;
        migrated.acceptLogoutRequestWithoutSessionIndex = this.acceptLogoutRequestWithoutSessionIndex;
        migrated.authenticationAttribute = this.authenticationAttribute;
        migrated.additionalAttributes.putAll(this.additionalAttributes);
        migrated.groupsForNewUsers = this.groupsForNewUsers;
        migrated.groupsForNewSdCustomers = this.groupsForNewSdCustomers;
        migrated.useridTransformations.addAll(this.useridTransformations);
        migrated.skipUntransformedGroups = this.skipUntransformedGroups;
        migrated.groupTransformations.addAll(this.groupTransformations);
        migrated.skipUntransformedOrganizations = this.skipUntransformedOrganizations;
        migrated.organizationTransformations.addAll(this.organizationTransformations);
        migrated.directoryIdForNewUsers = this.directoryIdForNewUsers;
        migrated.removeFromGroups = this.removeFromGroups;
        migrated.updateExisting = this.updateExisting;
        migrated.addNonExistingGroups = this.addNonExistingGroups;
        migrated.addNonExistingOrganizations = this.addNonExistingOrganizations;
        migrated.enableUserUpdate = this.enableUserUpdate;
        migrated.enableUserCreation = this.enableUserCreation;
        migrated.lowercaseConvert = this.lowercaseConvert;
        migrated.lowercaseConvertGroups = this.lowercaseConvertGroups;
        migrated.signRequests = this.signRequests;
        migrated.includeProtocolBindingInRequest = this.includeProtocolBindingInRequest;
        migrated.metadataurl = this.metadataurl;
        migrated.metadataxml = this.metadataxml;
        migrated.metadataignorecert = this.metadataignorecert;
        migrated.useMetadataxml = this.useMetadataxml;
        migrated.attributeMapping = new HashMap<>();
        migrated.attributeMapping.putAll(this.attributeMapping);
        return migrated;
    }

    /**
     * Orders by weight ascending, so weight 1 sorts before weight 5, and equal weights compare as
     * 0 whatever the other fields hold. Both weights must be non-null, otherwise a
     * NullPointerException is thrown.
     */
    @Override
    public int compareTo(V5IdpConfiguration other) {
        return this.weight.compareTo(other.weight);
    }

    /**
     * Maps a v5 logout binding to the current constant of the same name. A null argument throws
     * NullPointerException at the switch. The final return is there because Java does not treat an
     * enum switch as exhaustive and needs a return on every path; it yields DISABLE.
     */
    private static IdpConfiguration.LogoutBinding translate(LogoutBinding v5LogoutBinding) {
        switch (v5LogoutBinding) {
            case POST:
                return IdpConfiguration.LogoutBinding.POST;

            case REDIRECT:
                return IdpConfiguration.LogoutBinding.REDIRECT;

            case DISABLE:
                return IdpConfiguration.LogoutBinding.DISABLE;

        }
        return IdpConfiguration.LogoutBinding.DISABLE;
    }
}
