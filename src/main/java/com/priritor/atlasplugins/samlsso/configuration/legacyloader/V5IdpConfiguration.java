/*
 * Holds one identity provider's settings in the version 5 configuration model, read and written by
 * JAXB through its fields and by Jackson, which skips unknown JSON properties. The field
 * initializers supply the value for anything a stored document leaves out. The copy constructor
 * builds a second instance from an existing one. migrateToNewerModelVersion fills a
 * V6IdpConfiguration field by field, using translate to map the logout binding onto the
 * V7IdpConfiguration enum that the V6 field takes. compareTo orders instances by weight.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V5IdpConfiguration implements Comparable<V5IdpConfiguration>, VersionedIdPConfiguration {
    public Integer id = null;
    /**
     * Sort key for compareTo, with no default, so it stays null unless a stored document or caller
     * sets it.
     */
    public Integer weight;
    public String name;
    public String description;
    public String postBindingURL;
    public String postBindingLogoutURL;
    public String redirectBindingURL;
    public String redirectBindingLogoutURL;
    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
    public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;

    public String entityId;
    /**
     * Marshalled as a <certificates> wrapper with one <certificate> element per string.
     */
    @XmlElementWrapper(name = "certificates")
    @XmlElement(name = "certificate")
    public List<String> certificates = new ArrayList<>();
    public boolean useridMatchesNameId = true;
    /**
     * Defaults to the standard SAML parameter name RelayState.
     */
    public String relayStateParameterName = "RelayState";
    public String useridAttribute = null;
    public String fullnameAttribute = null;
    public String emailAttribute = null;
    public String groupAttribute = null;
    public String organizationAttribute = null;
    public AuthenticationAttribute authenticationAttribute = AuthenticationAttribute.USERNAME;

    /**
     * Only a wrapper element name is given here; the entries use JAXB's default map layout inside
     * it.
     */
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

    /**
     * Each list element is marshalled as one <useridTransformation> inside
     * <useridTransformations>; the group and organization lists below follow the same pattern with
     * their own names.
     */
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
     * New users go to directory 1 unless a stored value overrides it.
     */
    public Long directoryIdForNewUsers = 1L;
    public boolean removeFromGroups = false;
    public boolean addNonExistingGroups = false;
    public boolean addNonExistingOrganizations = false;
    public boolean updateExisting = false;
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
     * The mapping of stubbed attributes to the attribute name in assertion.
     */
    @XmlElementWrapper(name = "attributeMapping")
    public HashMap<String, String> attributeMapping = new HashMap<>();


    public boolean includeProtocolBindingInRequest = true;

    public String frontendId = null;

    /**
     * JAXB and Jackson create the object through this no-argument constructor and then fill the
     * fields, so missing values keep the initializer defaults.
     */
    public V5IdpConfiguration() {
    }

    /**
     * Copies every field of original except the version 6 migration concerns, and copies
     * collections to different depths, as the steps below note.
     */
    public V5IdpConfiguration(V5IdpConfiguration original) {
        id = original.id;
        weight = original.weight;
        name = original.name;
        description = original.description;
        postBindingURL = original.postBindingURL;
        postBindingLogoutURL = original.postBindingLogoutURL;
        redirectBindingURL = original.redirectBindingURL;
        redirectBindingLogoutURL = original.redirectBindingLogoutURL;
        selectedLoginBinding = original.selectedLoginBinding;
        selectedLogoutBinding = original.selectedLogoutBinding;
        nameIdFormatInRequest = original.nameIdFormatInRequest;
        entityId = original.entityId;

        useUrlFromRequest = original.useUrlFromRequest;
        // Replaces the initializer's list with a new one holding the same strings, so adding or
        // removing certificates on one instance does not change the other.
        certificates = new ArrayList<>();
        certificates.addAll(original.certificates);
        relayStateParameterName = original.relayStateParameterName;
        useridMatchesNameId = original.useridMatchesNameId;
        useridAttribute = original.useridAttribute;
        fullnameAttribute = original.fullnameAttribute;
        emailAttribute = original.emailAttribute;
        groupAttribute = original.groupAttribute;
        organizationAttribute = original.organizationAttribute;
        organizationsForNewSdCustomers = new ArrayList<>();
        organizationsForNewSdCustomers.addAll(original.organizationsForNewSdCustomers);
        acceptUnsignedLogoutResponse = original.acceptUnsignedLogoutResponse;
        acceptUnsignedLogoutRequest = original.acceptUnsignedLogoutRequest;
        acceptLogoutRequestWithoutSessionIndex = original.acceptLogoutRequestWithoutSessionIndex;
        authenticationAttribute = original.authenticationAttribute;
        // Fills this instance's own map from its initializer, so the two maps are separate objects
        // with the same entries.
        additionalAttributes.putAll(original.additionalAttributes);
        // These two lists are assigned by reference, so the copy and original hold the same list
        // objects for groupsForNewUsers and groupsForNewSdCustomers.
        groupsForNewUsers = original.groupsForNewUsers;
        groupsForNewSdCustomers = original.groupsForNewSdCustomers;
        // Each rule is copied through the MutableRegexAndReplacement copy constructor, giving the
        // new instance its own rule objects; groupTransformations below is copied the same way.
        original.useridTransformations.forEach(r -> useridTransformations.add(new MutableRegexAndReplacement(r)));
        skipUntransformedGroups = original.skipUntransformedGroups;
        original.groupTransformations.forEach(r -> groupTransformations.add(new MutableRegexAndReplacement(r)));
        skipUntransformedOrganizations = original.skipUntransformedOrganizations;
        // Unlike the two lists above, the same organization rule objects are added, not copies, so
        // editing one here edits it in the original.
        organizationTransformations.addAll(original.organizationTransformations);
        directoryIdForNewUsers = original.directoryIdForNewUsers;
        removeFromGroups = original.removeFromGroups;
        updateExisting = original.updateExisting;
        addNonExistingGroups = original.addNonExistingGroups;
        addNonExistingOrganizations = original.addNonExistingOrganizations;
        enableUserUpdate = original.enableUserUpdate;
        enableUserCreation = original.enableUserCreation;
        lowercaseConvert = original.lowercaseConvert;
        lowercaseConvertGroups = original.lowercaseConvertGroups;
        signRequests = original.signRequests;
        includeProtocolBindingInRequest = original.includeProtocolBindingInRequest;
        metadataurl = original.metadataurl;
        metadataxml = original.metadataxml;
        metadataignorecert = original.metadataignorecert;
        useMetadataxml = original.useMetadataxml;
        // A fresh map is built before putAll, so later changes to either mapping leave the other
        // unchanged.
        attributeMapping = new HashMap<>();
        attributeMapping.putAll(original.attributeMapping);
        frontendId = original.frontendId;
    }

    /**
     * Builds a V6IdpConfiguration from this instance, carrying each value over unchanged except
     * the logout binding, which passes through translate.
     */
    @Override
    public V6IdpConfiguration migrateToNewerModelVersion() {
        V6IdpConfiguration newer = new V6IdpConfiguration();
        newer.id = id;
        newer.weight = weight;
        newer.name = name;
        newer.description = description;
        newer.postBindingURL = postBindingURL;
        newer.postBindingLogoutURL = postBindingLogoutURL;
        newer.redirectBindingURL = redirectBindingURL;
        newer.redirectBindingLogoutURL = redirectBindingLogoutURL;
        newer.selectedLoginBinding = selectedLoginBinding;
        // The V6 field takes the V7IdpConfiguration.LogoutBinding type, so the V5 constant is
        // mapped by name, for example REDIRECT to REDIRECT.
        newer.selectedLogoutBinding = translate(selectedLogoutBinding);
        newer.nameIdFormatInRequest = nameIdFormatInRequest;
        newer.entityId = entityId;
        newer.useUrlFromRequest = useUrlFromRequest;
        // Certificates, organizationsForNewSdCustomers and attributeMapping get new containers
        // holding the same entries.
        newer.certificates = new ArrayList<>();
        newer.certificates.addAll(certificates);
        newer.relayStateParameterName = relayStateParameterName;
        newer.useridMatchesNameId = useridMatchesNameId;
        newer.useridAttribute = useridAttribute;
        newer.fullnameAttribute = fullnameAttribute;
        newer.emailAttribute = emailAttribute;
        newer.groupAttribute = groupAttribute;
        newer.organizationAttribute = organizationAttribute;
        newer.organizationsForNewSdCustomers = new ArrayList<>();
        newer.organizationsForNewSdCustomers.addAll(organizationsForNewSdCustomers);
        newer.acceptUnsignedLogoutResponse = acceptUnsignedLogoutResponse;
        newer.acceptUnsignedLogoutRequest = acceptUnsignedLogoutRequest;
        newer.acceptLogoutRequestWithoutSessionIndex = acceptLogoutRequestWithoutSessionIndex;
        newer.authenticationAttribute = authenticationAttribute;
        newer.additionalAttributes.putAll(additionalAttributes);
        // Assigned by reference, so the V6 object and this one hold the same two group lists.
        newer.groupsForNewUsers = groupsForNewUsers;
        newer.groupsForNewSdCustomers = groupsForNewSdCustomers;
        // The V6 lists receive the same MutableRegexAndReplacement objects as this instance, not
        // copies.
        newer.useridTransformations.addAll(useridTransformations);
        newer.groupTransformations.addAll(groupTransformations);
        newer.skipUntransformedGroups = skipUntransformedGroups;
        newer.organizationTransformations.addAll(organizationTransformations);
        newer.skipUntransformedOrganizations = skipUntransformedOrganizations;
        newer.directoryIdForNewUsers = directoryIdForNewUsers;
        newer.removeFromGroups = removeFromGroups;
        newer.updateExisting = updateExisting;
        newer.addNonExistingGroups = addNonExistingGroups;
        newer.addNonExistingOrganizations = addNonExistingOrganizations;
        newer.enableUserUpdate = enableUserUpdate;
        newer.enableUserCreation = enableUserCreation;
        newer.lowercaseConvert = lowercaseConvert;
        newer.lowercaseConvertGroups = lowercaseConvertGroups;
        newer.signRequests = signRequests;
        newer.includeProtocolBindingInRequest = includeProtocolBindingInRequest;
        newer.metadataurl = metadataurl;
        newer.metadataxml = metadataxml;
        newer.metadataignorecert = metadataignorecert;
        newer.useMetadataxml = useMetadataxml;
        newer.attributeMapping = new HashMap<>();
        newer.attributeMapping.putAll(attributeMapping);
        return newer;
    }

    /**
     * Orders by weight alone in ascending order; both weights must be non-null, since
     * Integer.compareTo throws NullPointerException on a null argument and calling it on a null
     * weight does the same.
     */
    @Override
    public int compareTo(V5IdpConfiguration other) {
        return this.weight.compareTo(other.weight);
    }


    /**
     * Logout binding choices in the version 5 model; DISABLE is the field default above.
     */
    public enum LogoutBinding {
        POST,
        REDIRECT,
        DISABLE
    }

    // TODO eliminate duplicate V7IdPConfiguration.LogoutBinding class
    private static com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7IdpConfiguration.LogoutBinding translate(LogoutBinding v5LogoutBinding) {
        // Maps each V5 constant to the V7 constant of the same name; a null argument throws
        // NullPointerException at the switch.
        switch (v5LogoutBinding) {
            case POST:
                return com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7IdpConfiguration.LogoutBinding.POST;
            case REDIRECT:
                return com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7IdpConfiguration.LogoutBinding.REDIRECT;
            case DISABLE:
                return com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7IdpConfiguration.LogoutBinding.DISABLE;
        }
        // Java needs a return after a switch statement even when each constant has a case, so any
        // value not matched above maps to DISABLE.
        return com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7IdpConfiguration.LogoutBinding.DISABLE;
    }
}
