/*
 * Holds one identity provider's settings in the version-4 configuration model. The fields are
 * bound directly to XML through JAXB and to JSON through Jackson, and unknown JSON properties are
 * ignored. The copy constructor duplicates an instance. migrateToNewerModelVersion builds the
 * matching V5IdpConfiguration, translating the logout binding enum and folding the single user-id
 * regex and replacement pair into V5's list of transformations. Instances order by weight through
 * compareTo, so sorting a collection ranks providers by ascending weight.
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
public class V4IdpConfiguration implements Comparable<V4IdpConfiguration>, VersionedIdPConfiguration {
    /**
     * Logout binding choices of the v4 model; during migration translate maps each one to the V5
     * constant of the same name.
     */
    public enum LogoutBinding {
        POST,
        REDIRECT,
        DISABLE
    }

    //basefields
    public Integer id = null;
    /**
     * Sort key for compareTo; it must be non-null on both sides of a comparison, because
     * Integer.compareTo throws NullPointerException when either weight is null.
     */
    public Integer weight ;
    public String name ;
    public String description  ;
    public String postBindingURL ;
    public String postBindingLogoutURL ;
    public String redirectBindingURL ;
    public String redirectBindingLogoutURL ;
    /**
     * These defaults apply when stored XML or JSON omits the element: login over POST, logout
     * disabled, and no NameID format requested.
     */
    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
    public V4IdpConfiguration.LogoutBinding selectedLogoutBinding  = V4IdpConfiguration.LogoutBinding.DISABLE;
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest =SAMLWrapper.NameIdFormat.NONE;
    public String entityId;

    /**
     * Serialised as a certificates element that wraps one certificate element per string; the list
     * starts empty, so an absent wrapper leaves an empty list rather than null.
     */
    @XmlElementWrapper(name="certificates")
    @XmlElement(name="certificate")
    public List<String> certificates = new ArrayList<>();

    public boolean useridMatchesNameId = true;

    /**
     * Name of the relay state request parameter used when none is configured.
     */
    public String relayStateParameterName = "RelayState";
    public String useridAttribute=null;
    public String fullnameAttribute = null;
    public String emailAttribute = null;
    public String groupAttribute = null;
    public String organizationAttribute = null;

    public AuthenticationAttribute authenticationAttribute = AuthenticationAttribute.USERNAME;

    @XmlElementWrapper(name="additionalAttributes")
    public Map<String, String> additionalAttributes = new HashMap<>();

    @XmlElementWrapper(name="groupsForNewUsers")
    @XmlElement(name="groupForNewUsers")
    public List<String> groupsForNewUsers = new ArrayList<>();

    @XmlElementWrapper(name="groupsForNewSdCustomers")
    @XmlElement(name="groupForNewSdCustomers")
    public List<String> groupsForNewSdCustomers = new ArrayList<>();

    @XmlElementWrapper(name="organizationsForNewSdCustomers")
    @XmlElement(name="organizationForNewSdCustomers")
    public List<String> organizationsForNewSdCustomers = new ArrayList<>();

    /**
     * A single optional pattern and replacement pair; migration keeps it only when the pattern is
     * non-blank and the replacement is non-null.
     */
    public String useridTransformationRegex ;
    public String useridTransformationReplacement ;

    public Long directoryIdForNewUsers = 1L ;
    public boolean removeFromGroups=false ;
    public boolean
            addNonExistingGroups=false ,
            addNonExistingOrganizations=false ,
            updateExisting=false ,
            enableUserUpdate=false ,
            enableUserCreation=false ,
            lowercaseConvert=false,
            lowercaseConvertGroups = false;

    public boolean signRequests = true;

    public String metadataurl;
    public String metadataxml ;
    public boolean metadataignorecert;
    public boolean useMetadataxml = false;

    public boolean acceptUnsignedLogoutResponse = true;
    public boolean acceptUnsignedLogoutRequest = false;
    public boolean useUrlFromRequest = false;
    public boolean acceptLogoutRequestWithoutSessionIndex = false;

    @XmlElementWrapper(name="attributeMapping")
    public HashMap<String, String> attributeMapping = new HashMap<>();

    public boolean includeProtocolBindingInRequest = true;

    public String frontendId = null;

    public V4IdpConfiguration()
    {
    }

    /**
     * Builds a copy of original. certificates, organizationsForNewSdCustomers and attributeMapping
     * get new collections, and additionalAttributes is added into this object's own initial map,
     * so later changes to these on one object leave the other unchanged. A null collection in
     * original makes addAll or putAll throw NullPointerException.
     */
    public V4IdpConfiguration(V4IdpConfiguration original)
    {
        this.id = original.id;
        this.weight = original.weight;
        this.name = original.name;
        this.description = original.description;
        this.postBindingURL = original.postBindingURL;
        this.postBindingLogoutURL = original.postBindingLogoutURL;
        this.redirectBindingURL = original.redirectBindingURL;
        this.redirectBindingLogoutURL = original.redirectBindingLogoutURL;
        this.selectedLoginBinding = original.selectedLoginBinding;
        this.selectedLogoutBinding = original.selectedLogoutBinding;
        this.nameIdFormatInRequest = original.nameIdFormatInRequest;
        this.entityId = original.entityId;
        this.useUrlFromRequest = original.useUrlFromRequest;


        this.certificates = new ArrayList<>();
        this.certificates.addAll(original.certificates);

        this.relayStateParameterName = original.relayStateParameterName;
        this.useridMatchesNameId = original.useridMatchesNameId;
        this.useridAttribute = original.useridAttribute;
        this.fullnameAttribute = original.fullnameAttribute;
        this.emailAttribute = original.emailAttribute;
        this.groupAttribute = original.groupAttribute;
        this.organizationAttribute = original.organizationAttribute;
        this.organizationsForNewSdCustomers=new ArrayList<>();
        this.organizationsForNewSdCustomers.addAll(original.organizationsForNewSdCustomers);

        this.acceptUnsignedLogoutResponse = original.acceptUnsignedLogoutResponse;
        this.acceptUnsignedLogoutRequest = original.acceptUnsignedLogoutRequest;
        this.acceptLogoutRequestWithoutSessionIndex = original.acceptLogoutRequestWithoutSessionIndex;

        this.authenticationAttribute = original.authenticationAttribute;

        this.additionalAttributes.putAll(original.additionalAttributes);

        // These two lists are assigned, not copied, so the copy and original hold the same list
        // objects and an added group shows in both.
        this.groupsForNewUsers = original.groupsForNewUsers;
        this.groupsForNewSdCustomers = original.groupsForNewSdCustomers;
        this.useridTransformationRegex = original.useridTransformationRegex;
        this.useridTransformationReplacement=original.useridTransformationReplacement;

        this.directoryIdForNewUsers=original.directoryIdForNewUsers;
        this.removeFromGroups = original.removeFromGroups;
        this.updateExisting = original.updateExisting;

        this.addNonExistingGroups = original.addNonExistingGroups;
        this.addNonExistingOrganizations = original.addNonExistingOrganizations;
        this.enableUserUpdate=original.enableUserUpdate;
        this.enableUserCreation=original.enableUserCreation;
        this.lowercaseConvert=original.lowercaseConvert;
        this.lowercaseConvertGroups=original.lowercaseConvertGroups;
        this.signRequests=original.signRequests;

        this.includeProtocolBindingInRequest=original.includeProtocolBindingInRequest;

        this.metadataurl = original.metadataurl;
        this.metadataxml = original.metadataxml;
        this.metadataignorecert = original.metadataignorecert;
        this.useMetadataxml = original.useMetadataxml;

        this.attributeMapping = new HashMap<>();
        this.attributeMapping.putAll(original.attributeMapping);
    }


    /**
     * Produces a new V5IdpConfiguration from this object's settings and leaves this object
     * unchanged. The certificate, organization and attribute-mapping collections are copied into
     * new ones, while the two group lists are handed over by reference. The logout binding goes
     * through translate, so a null selectedLogoutBinding throws NullPointerException there.
     */
    @Override
    public V5IdpConfiguration migrateToNewerModelVersion() {
        V5IdpConfiguration v5IdpConfiguration=new V5IdpConfiguration();
        v5IdpConfiguration.id = this.id;
        v5IdpConfiguration.weight = this.weight;
        v5IdpConfiguration.name = this.name;
        v5IdpConfiguration.description = this.description;
        v5IdpConfiguration.postBindingURL = this.postBindingURL;
        v5IdpConfiguration.postBindingLogoutURL = this.postBindingLogoutURL;
        v5IdpConfiguration.redirectBindingURL = this.redirectBindingURL;
        v5IdpConfiguration.redirectBindingLogoutURL = this.redirectBindingLogoutURL;
        v5IdpConfiguration.selectedLoginBinding = this.selectedLoginBinding;
        v5IdpConfiguration.selectedLogoutBinding = translate(this.selectedLogoutBinding);
        v5IdpConfiguration.nameIdFormatInRequest = this.nameIdFormatInRequest;
        v5IdpConfiguration.entityId = this.entityId;
        v5IdpConfiguration.useUrlFromRequest = this.useUrlFromRequest;


        v5IdpConfiguration.certificates = new ArrayList<>();
        v5IdpConfiguration.certificates.addAll(this.certificates);

        v5IdpConfiguration.relayStateParameterName = this.relayStateParameterName;
        v5IdpConfiguration.useridMatchesNameId = this.useridMatchesNameId;
        v5IdpConfiguration.useridAttribute = this.useridAttribute;
        v5IdpConfiguration.fullnameAttribute = this.fullnameAttribute;
        v5IdpConfiguration.emailAttribute = this.emailAttribute;
        v5IdpConfiguration.groupAttribute = this.groupAttribute;
        v5IdpConfiguration.organizationAttribute = this.organizationAttribute;
        v5IdpConfiguration.organizationsForNewSdCustomers=new ArrayList<>();
        v5IdpConfiguration.organizationsForNewSdCustomers.addAll(this.organizationsForNewSdCustomers);

        v5IdpConfiguration.acceptUnsignedLogoutResponse = this.acceptUnsignedLogoutResponse;
        v5IdpConfiguration.acceptUnsignedLogoutRequest = this.acceptUnsignedLogoutRequest;
        v5IdpConfiguration.acceptLogoutRequestWithoutSessionIndex = this.acceptLogoutRequestWithoutSessionIndex;

        v5IdpConfiguration.authenticationAttribute = this.authenticationAttribute;

        // Added into the additionalAttributes map V5 already holds rather than assigning a new
        // map.
        v5IdpConfiguration.additionalAttributes.putAll(this.additionalAttributes);

        v5IdpConfiguration.groupsForNewUsers = this.groupsForNewUsers;
        v5IdpConfiguration.groupsForNewSdCustomers = this.groupsForNewSdCustomers;

        // Example: regex "^(.*)@corp$" with replacement "$1" becomes one transformation entry,
        // while an empty regex, a regex of only spaces, or a null replacement adds nothing and
        // leaves V5's list as constructed.
        if (this.useridTransformationRegex != null && !this.useridTransformationRegex.trim().isEmpty() &&
        this.useridTransformationReplacement != null)
        {
            v5IdpConfiguration.useridTransformations.add(new MutableRegexAndReplacement(this.useridTransformationRegex,this.useridTransformationReplacement));
        }

        v5IdpConfiguration.directoryIdForNewUsers=this.directoryIdForNewUsers;
        v5IdpConfiguration.removeFromGroups = this.removeFromGroups;
        v5IdpConfiguration.updateExisting = this.updateExisting;

        v5IdpConfiguration.addNonExistingGroups = this.addNonExistingGroups;
        v5IdpConfiguration.addNonExistingOrganizations = this.addNonExistingOrganizations;
        v5IdpConfiguration.enableUserUpdate=this.enableUserUpdate;
        v5IdpConfiguration.enableUserCreation=this.enableUserCreation;
        v5IdpConfiguration.lowercaseConvert=this.lowercaseConvert;
        v5IdpConfiguration.lowercaseConvertGroups=this.lowercaseConvertGroups;
        v5IdpConfiguration.signRequests=this.signRequests;

        v5IdpConfiguration.includeProtocolBindingInRequest=this.includeProtocolBindingInRequest;

        v5IdpConfiguration.metadataurl = this.metadataurl;
        v5IdpConfiguration.metadataxml = this.metadataxml;
        v5IdpConfiguration.metadataignorecert = this.metadataignorecert;
        v5IdpConfiguration.useMetadataxml = this.useMetadataxml;


        v5IdpConfiguration.attributeMapping = new HashMap<>();
        v5IdpConfiguration.attributeMapping.putAll(this.attributeMapping);

        return v5IdpConfiguration;
    }


    /**
     * Orders by weight alone: weights 10 and 20 give a negative result, so the lower weight sorts
     * first, and equal weights compare as 0 even when every other field differs.
     */
    @Override
    public int compareTo(V4IdpConfiguration o) {
        return this.weight.compareTo(o.weight);
    }

    /**
     * Maps each v4 logout binding to the V5 constant of the same name; the default branch returns
     * DISABLE for any constant not listed, and a null argument throws NullPointerException at the
     * switch.
     */
    private static V5IdpConfiguration.LogoutBinding translate(V4IdpConfiguration.LogoutBinding oldValue) {
        switch (oldValue){
            case POST: return V5IdpConfiguration.LogoutBinding.POST;
            case REDIRECT: return V5IdpConfiguration.LogoutBinding.REDIRECT;
            case DISABLE: return V5IdpConfiguration.LogoutBinding.DISABLE;
            default: return V5IdpConfiguration.LogoutBinding.DISABLE;

        }
    }
}
