/*
 * Holds one identity provider's settings as stored in configuration version 6. Its public fields
 * are bound field by field for XML, and when reading JSON any unknown keys are skipped. The copy
 * constructor builds a second instance from an existing one. migrateToNewerModelVersion turns the
 * instance into a V7IdpConfiguration, mostly by copying fields one for one, plus a user update
 * method derived from two version 6 settings. Instances sort by weight through compareTo, so
 * weight has to be set on every instance before a sort.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import jakarta.annotation.Nonnull;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Legacy Model for version 6
 */

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V6IdpConfiguration implements Comparable<V6IdpConfiguration>, VersionedIdPConfiguration {

    /**
     * Stays null until a value is loaded or assigned, since nothing in this class generates one;
     * the copy constructor and the migration both pass it through unchanged.
     */
    public Integer id = null;
    /**
     * Boxed, so it can be null; compareTo unboxes it through Integer.compareTo, which throws a
     * NullPointerException when the weight on either side is null.
     */
    public Integer weight;
    public String name;
    public String description;
    public String postBindingURL;
    public String postBindingLogoutURL;
    public String redirectBindingURL;
    public String redirectBindingLogoutURL;
    /**
     * These defaults apply when stored data leaves the fields out: login uses the POST binding,
     * the logout binding is DISABLE, and no NameID format is put in the request.
     */
    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
    public V7IdpConfiguration.LogoutBinding selectedLogoutBinding = V7IdpConfiguration.LogoutBinding.DISABLE;
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;
    public String entityId;
    /**
     * Stored as a certificates element that wraps one certificate element per entry; the copy
     * constructor and the migration both copy the entries into a fresh list.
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
    public List<MutableRegexAndReplacement> useridTransformations = new ArrayList<>();
    @XmlElementWrapper(name = "groupTransformations")
    @XmlElement(name = "groupTransformation")
    public List<MutableRegexAndReplacement> groupTransformations = new ArrayList<>();
    public boolean skipUntransformedGroups = false;
    @XmlElementWrapper(name = "organizationTransformations")
    @XmlElement(name = "organizationTransformation")
    public List<MutableRegexAndReplacement> organizationTransformations = new ArrayList<>();
    public boolean skipUntransformedOrganizations = false;
    /**
     * Defaults to 1 when the stored data leaves it out.
     */
    public Long directoryIdForNewUsers = 1L;
    public boolean removeFromGroups = false;
    public boolean addNonExistingGroups = false;
    public boolean addNonExistingOrganizations = false;
    public boolean updateExisting = false;
    /**
     * Not copied directly by the migration; it is combined there with userSyncConnector to pick
     * the V7 user update method, and it also gates user reactivation.
     */
    public boolean enableUserUpdate = false;
    public boolean enableUserCreation = false;
    /**
     * Defaults to true, but after migration it only stays true when enableUserUpdate is also true.
     */
    public boolean enableUserReactivation = true;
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
    public String attributeForUserSyncLookup = null;
    /**
     * The migration reads any negative value, including the default -1, as no connector, and any
     * value of 0 or more as a configured connector.
     */
    public int userSyncConnector = -1;
    /**
     * Has no wrapper annotation, unlike the other lists, so under JAXB field binding its entries
     * appear as repeated elements named after the field.
     */
    public List<RegexAndReplacement> userSyncLookupTransformations = new ArrayList<>();
    /**
     * Declared as HashMap rather than Map; the copy constructor and the migration both put its
     * entries into a new map, so the copies do not share the map with this instance.
     */
    @XmlElementWrapper(name = "attributeMapping")
    public HashMap<String, String> attributeMapping = new HashMap<>();
    public boolean includeProtocolBindingInRequest = true;
    public String frontendId = null;

    /**
     * Leaves every field at its declared default, giving XML and JSON binding an empty instance to
     * fill in.
     */
    public V6IdpConfiguration() {
    }

    /**
     * Copies the fields of other. Most lists and maps get new containers, but groupsForNewUsers
     * and groupsForNewSdCustomers are assigned by reference, so adding to them on either instance
     * shows on both. other must be non-null, and so must its collections, because addAll, putAll
     * and forEach throw on null.
     */
    public V6IdpConfiguration(V6IdpConfiguration other) {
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
        this.certificates = new ArrayList<>();
        this.certificates.addAll(other.certificates);
        this.relayStateParameterName = other.relayStateParameterName;
        this.useridMatchesNameId = other.useridMatchesNameId;
        this.useridAttribute = other.useridAttribute;
        this.fullnameAttribute = other.fullnameAttribute;
        this.emailAttribute = other.emailAttribute;
        this.groupAttribute = other.groupAttribute;
        this.organizationAttribute = other.organizationAttribute;
        this.organizationsForNewSdCustomers = new ArrayList<>();
        this.organizationsForNewSdCustomers.addAll(other.organizationsForNewSdCustomers);
        this.acceptUnsignedLogoutResponse = other.acceptUnsignedLogoutResponse;
        this.acceptUnsignedLogoutRequest = other.acceptUnsignedLogoutRequest;
        this.acceptLogoutRequestWithoutSessionIndex = other.acceptLogoutRequestWithoutSessionIndex;
        this.authenticationAttribute = other.authenticationAttribute;
        // additionalAttributes is filled rather than replaced, so this instance keeps its own map
        // from the field initializer.
        this.additionalAttributes.putAll(other.additionalAttributes);
        this.groupsForNewUsers = other.groupsForNewUsers;
        this.groupsForNewSdCustomers = other.groupsForNewSdCustomers;
        // Each user id transformation, and below each group transformation, is wrapped in a new
        // MutableRegexAndReplacement, so these lists hold new entry objects rather than the ones
        // in other.
        other.useridTransformations.forEach(regexAndReplacement -> this.useridTransformations.add(new MutableRegexAndReplacement(regexAndReplacement)));
        this.skipUntransformedGroups = other.skipUntransformedGroups;
        other.groupTransformations.forEach(regexAndReplacement -> this.groupTransformations.add(new MutableRegexAndReplacement(regexAndReplacement)));
        this.skipUntransformedOrganizations = other.skipUntransformedOrganizations;
        // Organization transformations are added as the same entry objects that other holds, so
        // editing an entry through one instance changes it in both.
        this.organizationTransformations.addAll(other.organizationTransformations);
        this.directoryIdForNewUsers = other.directoryIdForNewUsers;
        this.removeFromGroups = other.removeFromGroups;
        this.updateExisting = other.updateExisting;
        this.addNonExistingGroups = other.addNonExistingGroups;
        this.addNonExistingOrganizations = other.addNonExistingOrganizations;
        this.enableUserUpdate = other.enableUserUpdate;
        this.enableUserCreation = other.enableUserCreation;
        this.enableUserReactivation = other.enableUserReactivation;
        this.lowercaseConvert = other.lowercaseConvert;
        this.lowercaseConvertGroups = other.lowercaseConvertGroups;
        this.signRequests = other.signRequests;
        this.includeProtocolBindingInRequest = other.includeProtocolBindingInRequest;
        this.metadataurl = other.metadataurl;
        this.metadataxml = other.metadataxml;
        this.metadataignorecert = other.metadataignorecert;
        this.useMetadataxml = other.useMetadataxml;
        this.attributeMapping = new HashMap<>(other.attributeMapping);
        this.attributeMapping.putAll(other.attributeMapping);
        this.userSyncConnector = other.userSyncConnector;
        this.attributeForUserSyncLookup = other.attributeForUserSyncLookup;
        this.userSyncLookupTransformations = new ArrayList<>();
        this.userSyncLookupTransformations.addAll(other.userSyncLookupTransformations);
        this.frontendId = other.frontendId;
    }

    /**
     * Builds a new V7IdpConfiguration from this instance and leaves this instance unchanged.
     * Certificates, organizations and the attribute mapping go into new containers.
     * groupsForNewUsers and groupsForNewSdCustomers are handed over by reference. The
     * transformation entries are added as the same objects, so they are shared with the V7
     * instance.
     */
    @Override
    public V7IdpConfiguration migrateToNewerModelVersion() {
        V7IdpConfiguration migrated = new V7IdpConfiguration();
        migrated.id = this.id;
        migrated.weight = this.weight;
        migrated.name = this.name;
        migrated.description = this.description;
        migrated.postBindingURL = this.postBindingURL;
        migrated.postBindingLogoutURL = this.postBindingLogoutURL;
        migrated.redirectBindingURL = this.redirectBindingURL;
        migrated.redirectBindingLogoutURL = this.redirectBindingLogoutURL;
        migrated.selectedLoginBinding = this.selectedLoginBinding;
        migrated.selectedLogoutBinding = this.selectedLogoutBinding;
        migrated.nameIdFormatInRequest = this.nameIdFormatInRequest;
        migrated.entityId = this.entityId;
        migrated.useUrlFromRequest = this.useUrlFromRequest;
        migrated.certificates = new ArrayList<>();
        migrated.certificates.addAll(this.certificates);
        migrated.relayStateParameterName = this.relayStateParameterName;
        migrated.useridMatchesNameId = this.useridMatchesNameId;
        migrated.useridAttribute = this.useridAttribute;
        migrated.fullnameAttribute = this.fullnameAttribute;
        migrated.emailAttribute = this.emailAttribute;
        migrated.groupAttribute = this.groupAttribute;
        migrated.organizationAttribute = this.organizationAttribute;
        migrated.organizationsForNewSdCustomers = new ArrayList<>();
        migrated.organizationsForNewSdCustomers.addAll(this.organizationsForNewSdCustomers);
        migrated.acceptUnsignedLogoutResponse = this.acceptUnsignedLogoutResponse;
        migrated.acceptUnsignedLogoutRequest = this.acceptUnsignedLogoutRequest;
        migrated.acceptLogoutRequestWithoutSessionIndex = this.acceptLogoutRequestWithoutSessionIndex;
        migrated.authenticationAttribute = this.authenticationAttribute;
        migrated.additionalAttributes.putAll(this.additionalAttributes);
        migrated.groupsForNewUsers = this.groupsForNewUsers;
        migrated.groupsForNewSdCustomers = this.groupsForNewSdCustomers;
        migrated.useridTransformations.addAll(this.useridTransformations);
        migrated.groupTransformations.addAll(this.groupTransformations);
        migrated.skipUntransformedGroups = this.skipUntransformedGroups;
        migrated.organizationTransformations.addAll(this.organizationTransformations);
        migrated.skipUntransformedOrganizations = this.skipUntransformedOrganizations;
        migrated.directoryIdForNewUsers = this.directoryIdForNewUsers;
        migrated.removeFromGroups = this.removeFromGroups;
        migrated.updateExisting = this.updateExisting;
        migrated.addNonExistingGroups = this.addNonExistingGroups;
        migrated.addNonExistingOrganizations = this.addNonExistingOrganizations;
        // Folds two version 6 settings into one V7 user update method. With update enabled and
        // userSyncConnector 2 the result is CONNECTORANDSAML; with update enabled and -1 it is
        // SAML; with update disabled and 0 it is CONNECTOR; with update disabled and -1 it is
        // NONE.
        if (this.enableUserUpdate) {
            if (this.userSyncConnector >= 0) {
                migrated.userUpdateMethod = V7IdpConfiguration.UserUpdateMethod.CONNECTORANDSAML;
            } else {
                migrated.userUpdateMethod = V7IdpConfiguration.UserUpdateMethod.SAML;
            }
        } else {
            if (this.userSyncConnector >= 0) {
                migrated.userUpdateMethod = V7IdpConfiguration.UserUpdateMethod.CONNECTOR;
            } else {
                migrated.userUpdateMethod = V7IdpConfiguration.UserUpdateMethod.NONE;
            }
        }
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
        // Reactivation survives only when user update was also on: with the defaults,
        // enableUserUpdate false and enableUserReactivation true, the migrated value is false.
        migrated.enableUserReactivation = this.enableUserUpdate && this.enableUserReactivation;
        return migrated;
    }

    /**
     * Orders by ascending weight, so weight 1 sorts before weight 5; equal weights compare as 0
     * whatever the name or id, and a null weight on either side throws.
     */
    @Override
    public int compareTo(@Nonnull V6IdpConfiguration other) {
        return this.weight.compareTo(other.weight);
    }
}
