/*
 * Holds the settings of one SAML identity provider as public fields that JAXB binds directly
 * (field access) and Jackson reads and writes, ignoring unknown JSON properties and writing null
 * values too. Field initializers are the defaults of a fresh instance, which the metadata merger
 * then fills from IdP metadata. The copy constructor builds an independent instance field by
 * field. compareTo orders configurations by weight, and the versioned-configuration hook returns
 * the instance unchanged because this is the current model.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.configuration.loader.VersionedIdPConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;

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
 * that class holds the configuration for an IDP
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class IdpConfiguration implements Comparable<IdpConfiguration>, VersionedIdPConfiguration {
    /**
     * DISABLE is the default of selectedLogoutBinding, and a metadata merge never changes this
     * choice, even when it fills the logout URLs.
     */
    public enum LogoutBinding {
        POST, REDIRECT, DISABLE
    }

    ;
    /**
     * Stays null until assigned; the merger gives new entries the smallest unused id starting at
     * 1, and its id scan unboxes this field, so every stored entry needs a non-null id.
     */
    public Integer id = null;
    /**
     * Sort key for compareTo, lower first; the merger gives new entries the first free multiple of
     * 10 (10, 20, 30, ...), so this must be non-null wherever entries are compared or merged.
     */
    public Integer weight;
    public String name;
    public String description;
    /**
     * The login endpoints for each binding are overwritten on every metadata merge, even with null
     * when the metadata lacks them.
     */
    public String postBindingURL;
    public String postBindingLogoutURL;
    public String redirectBindingURL;
    public String redirectBindingLogoutURL;
    /**
     * Defaults to REDIRECT; a merge sets POST whenever a POST URL is present, REDIRECT when only a
     * redirect URL is, and otherwise leaves the current value.
     */
    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
    public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;
    /**
     * Key the merger uses to match metadata to configured IdPs; if two configurations share a
     * value, only the last one in the list is updated by a merge.
     */
    public String entityId;
    /**
     * JAXB writes this as certificates/certificate elements; a metadata merge replaces the whole
     * list with the metadata's signing certificates rather than appending.
     */
    @XmlElementWrapper(name = "certificates")
    @XmlElement(name = "certificate")
    public List<String> certificates = new ArrayList<>();
    public boolean useridMatchesNameId = true;
    public String relayStateParameterName = "RelayState";
    public String useridAttribute = null;
    public String fullnameAttribute = null;
    public String emailAttribute = null;
    public String groupAttribute = null;
    public String organizationAttribute = null;
    public AuthenticationAttribute authenticationAttribute = AuthenticationAttribute.USERNAME;
    @XmlElementWrapper(name = "additionalAttributes")
    public Map<String, String> additionalAttributes = new HashMap<>();
    @XmlElementWrapper(name = "groupsForNewUsers")
    @XmlElement(name = "groupForNewUsers")
    public List<String> groupsForNewUsers = new ArrayList<>();
    @XmlElementWrapper(name = "groupsForNewSdCustomers")
    @XmlElement(name = "groupForNewSdCustomers")
    public List<String> groupsForNewSdCustomers = new ArrayList<>();
    @XmlElementWrapper(name = "organizationsForNewSdCustomers")
    @XmlElement(name = "organizationForNewSdCustomers")
    public List<String> organizationsForNewSdCustomers = new ArrayList<>();
    @XmlElementWrapper(name = "useridTransformations")
    @XmlElement(name = "useridTransformation")
    public List<RegexAndReplacement> useridTransformations = new ArrayList<>();
    @XmlElementWrapper(name = "groupTransformations")
    @XmlElement(name = "groupTransformation")
    public List<RegexAndReplacement> groupTransformations = new ArrayList<>();
    public boolean skipUntransformedGroups = false;
    @XmlElementWrapper(name = "organizationTransformations")
    @XmlElement(name = "organizationTransformation")
    public List<RegexAndReplacement> organizationTransformations = new ArrayList<>();
    public boolean skipUntransformedOrganizations = false;
    public Long directoryIdForNewUsers = 1L;
    public boolean removeFromGroups = false;
    public boolean addNonExistingGroups = false;
    public boolean addNonExistingOrganizations = false;
    public boolean updateExisting = false;
    public boolean enableUserUpdate = false;
    public boolean enableUserCreation = false;
    public boolean enableUserReactivation = true;
    public boolean lowercaseConvert = false; // use lowercase name on insert and edit
    public boolean lowercaseConvertGroups = false; // convert groups to lowercase
    public boolean signRequests = true;
    public String metadataurl;
    public String metadataxml;
    public boolean metadataignorecert;
    public boolean useMetadataxml = false; // use xml field instead of URL field
    public boolean acceptUnsignedLogoutResponse = true;
    public boolean acceptUnsignedLogoutRequest = false;
    public boolean useUrlFromRequest = false; // use the call URL for the post binding flow
    public boolean acceptLogoutRequestWithoutSessionIndex = false;
    /**
     * Replaced as a whole by the attributes from metadata on every merge, so entries edited by
     * hand for a merged IdP do not survive it.
     */
    @XmlElementWrapper(name = "attributeMapping")
    public HashMap<String, String> attributeMapping = new HashMap<>();
    public boolean includeProtocolBindingInRequest = true;
    public boolean sendLogoutResponseAfterLogoutRequest = true;
    public String frontendId = null;
    /**
     * Defaults to none with both reference lists below empty.
     */
    public SAMLWrapperIdpConfiguration.AuthnContextComparisonType authnContextComparisonType = SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none;
    @XmlElementWrapper(name = "authnContextClassRefs")
    @XmlElement(name = "authnContextClassRef")
    public List<String> authnContextClassRefs = new ArrayList<>();
    @XmlElementWrapper(name = "authnContextDeclRefs")
    @XmlElement(name = "authnContextDeclRef")
    public List<String> authnContextDeclRefs = new ArrayList<>();


    /**
     * Needed by JAXB and Jackson to create instances; leaves every field at its initializer
     * default.
     */
    public IdpConfiguration() {
    }

    /**
     * Copies field by field, so a new field must also be added here, or copies silently carry its
     * default instead of the source value.
     */
    public IdpConfiguration(
            IdpConfiguration idpConfiguration
    ) {
        this.id = idpConfiguration.id;
        this.weight = idpConfiguration.weight;
        this.name = idpConfiguration.name;
        this.description = idpConfiguration.description;
        this.postBindingURL = idpConfiguration.postBindingURL;
        this.postBindingLogoutURL = idpConfiguration.postBindingLogoutURL;
        this.redirectBindingURL = idpConfiguration.redirectBindingURL;
        this.redirectBindingLogoutURL = idpConfiguration.redirectBindingLogoutURL;
        this.selectedLoginBinding = idpConfiguration.selectedLoginBinding;
        this.selectedLogoutBinding = idpConfiguration.selectedLogoutBinding;
        this.nameIdFormatInRequest = idpConfiguration.nameIdFormatInRequest;
        this.entityId = idpConfiguration.entityId;
        this.useUrlFromRequest = idpConfiguration.useUrlFromRequest;
        // Adds into this instance's own list, so later edits to the copy's certificates leave the
        // source list unchanged.
        this.certificates.addAll(idpConfiguration.certificates);
        this.relayStateParameterName = idpConfiguration.relayStateParameterName;
        this.useridMatchesNameId = idpConfiguration.useridMatchesNameId;
        this.useridAttribute = idpConfiguration.useridAttribute;
        this.fullnameAttribute = idpConfiguration.fullnameAttribute;
        this.emailAttribute = idpConfiguration.emailAttribute;
        this.groupAttribute = idpConfiguration.groupAttribute;
        this.organizationAttribute = idpConfiguration.organizationAttribute;
        this.organizationsForNewSdCustomers.addAll(idpConfiguration.organizationsForNewSdCustomers);
        this.acceptUnsignedLogoutResponse = idpConfiguration.acceptUnsignedLogoutResponse;
        this.acceptUnsignedLogoutRequest = idpConfiguration.acceptUnsignedLogoutRequest;
        this.acceptLogoutRequestWithoutSessionIndex = idpConfiguration.acceptLogoutRequestWithoutSessionIndex;
        this.authenticationAttribute = idpConfiguration.authenticationAttribute;
        this.additionalAttributes.putAll(idpConfiguration.additionalAttributes);
        this.groupsForNewUsers = idpConfiguration.groupsForNewUsers;
        this.groupsForNewSdCustomers = idpConfiguration.groupsForNewSdCustomers;
        // Each userid rule is rebuilt through RegexAndReplacement's copy constructor instead of
        // reusing the source object; group rules below are handled the same way.
        idpConfiguration.useridTransformations.forEach(
                p -> this.useridTransformations.add(
                        new RegexAndReplacement(
                                p
                        )
                )
        );
        this.skipUntransformedGroups = idpConfiguration.skipUntransformedGroups;
        idpConfiguration.groupTransformations.forEach(
                p -> this.groupTransformations.add(
                        new RegexAndReplacement(
                                p
                        )
                )
        );
        this.skipUntransformedOrganizations = idpConfiguration.skipUntransformedOrganizations;
        this.organizationTransformations.addAll(idpConfiguration.organizationTransformations);
        this.directoryIdForNewUsers = idpConfiguration.directoryIdForNewUsers;
        this.removeFromGroups = idpConfiguration.removeFromGroups;
        this.updateExisting = idpConfiguration.updateExisting;
        this.addNonExistingGroups = idpConfiguration.addNonExistingGroups;
        this.addNonExistingOrganizations = idpConfiguration.addNonExistingOrganizations;
        this.enableUserUpdate = idpConfiguration.enableUserUpdate;
        this.enableUserCreation = idpConfiguration.enableUserCreation;
        this.enableUserReactivation = idpConfiguration.enableUserReactivation;
        this.lowercaseConvert = idpConfiguration.lowercaseConvert;
        this.lowercaseConvertGroups = idpConfiguration.lowercaseConvertGroups;
        this.signRequests = idpConfiguration.signRequests;
        this.includeProtocolBindingInRequest = idpConfiguration.includeProtocolBindingInRequest;
        this.metadataurl = idpConfiguration.metadataurl;
        this.metadataxml = idpConfiguration.metadataxml;
        this.metadataignorecert = idpConfiguration.metadataignorecert;
        this.useMetadataxml = idpConfiguration.useMetadataxml;
        // Gives the copy a map of its own, then fills it with the source entries.
        this.attributeMapping = new HashMap<>();
        this.attributeMapping.putAll(idpConfiguration.attributeMapping);
        this.sendLogoutResponseAfterLogoutRequest = idpConfiguration.sendLogoutResponseAfterLogoutRequest;
        this.frontendId = idpConfiguration.frontendId;
        this.authnContextComparisonType = idpConfiguration.authnContextComparisonType;
        this.authnContextClassRefs.addAll(idpConfiguration.authnContextClassRefs);
        this.authnContextDeclRefs.addAll(idpConfiguration.authnContextDeclRefs);
    }

    /**
     * Returns this same instance, so configurations of this model version pass through migration
     * unchanged.
     */
    @Override
    public IdpConfiguration migrateToNewerModelVersion() {
        return this;
    }

    @Override
    public int compareTo(
            IdpConfiguration o
    ) {
        // Both weights must be non-null, or unboxing throws; for weights 10 and 20 the result is
        // negative, so the weight-10 IdP sorts first.
        return this.weight.compareTo(
                o.weight
        );
    }
}
