package com.priritor.atlasplugins.samlsso.configuration.loader;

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

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class V4IdpConfiguration implements Comparable<V4IdpConfiguration>, VersionedIdPConfiguration {

    /*
     * The possible values for the "selectedLogoutBinding" field.
     */
    public static enum LogoutBinding {
        POST, REDIRECT, DISABLE
    }

    public Integer id = null;

    /*
     * In the model version 4, the order of the IdPs is calculated depending on the field "weight",
     * where a lower value means high in the list of "Login options".
     */
    public Integer           weight;

    public String            name;
    public String            description;
    public String            postBindingURL;
    public String            postBindingLogoutURL;
    public String            redirectBindingURL;
    public String            redirectBindingLogoutURL;

    /*
     * The login SAML binding. This can be "POST" or "REDIRECT".
     */
    public SAMLWrapper.Binding selectedLoginBinding     = SAMLWrapper.Binding.POST;

    /*
     * The logout SAML binding. This can be "POST", "REDIRECT", or "DISABLE".
     */
    public LogoutBinding     selectedLogoutBinding      = LogoutBinding.DISABLE;

    /*
     * The NameID Format to be used when sending SAML requests.
     */
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;

    public String            entityId;

    @XmlElementWrapper(name = "certificates")
    @XmlElement(name = "certificate")
    public List<String>      certificates               = new ArrayList<String>();

    /*
     * If this flag is true, the username is to be extracted from the Subject Name ID value.
     */
    public boolean           useridMatchesNameId        = true;

    /*
     * The name of the query parameter that must be sent to the IdP containing its callback URL.
     */
    public String            relayStateParameterName    = "RelayState";

    /*
     * The name of the attribute inside the responses to be mapped to the field "Username".
     */
    public String            useridAttribute            = null;

    /*
     * The name of the attribute inside the responses to be mapped to the field "Full name".
     */
    public String            fullnameAttribute          = null;

    /*
     * The name of the attribute inside the responses to be mapped to the field "E-mail address".
     */
    public String            emailAttribute             = null;

    /*
     * The name of the attribute inside the responses to be mapped to the Group field.
     */
    public String            groupAttribute             = null;

    /*
     * The name of the attribute inside the responses to be mapped to the Organization field.
     */
    public String            organizationAttribute      = null;

    /*
     * How to calculate the "Username" to authenticate the user.
     */
    public AuthenticationAttribute authenticationAttribute = AuthenticationAttribute.USERNAME;

    /*
     * Mapping of key-value pairs meant to feed the additionalAttributes field. Keys are user
     * property names, while values are the names of the attributes used in SAML assertions.
     */
    @XmlElementWrapper(name = "additionalAttributes")
    public Map<String, String> additionalAttributes = new HashMap<String, String>();

    @XmlElementWrapper(name = "groupsForNewUsers")
    @XmlElement(name = "groupForNewUsers")
    public List<String> groupsForNewUsers = new ArrayList<String>();

    @XmlElementWrapper(name = "groupsForNewSdCustomers")
    @XmlElement(name = "groupForNewSdCustomers")
    public List<String> groupsForNewSdCustomers = new ArrayList<String>();

    @XmlElementWrapper(name = "organizationsForNewSdCustomers")
    @XmlElement(name = "organizationForNewSdCustomers")
    public List<String> organizationsForNewSdCustomers = new ArrayList<String>();

    /*
     * This field is a regular expression to be used to manipulate a username text. For example:
     * useridTransformationRegex="@mail.com$" therefore, when receiving a username with "@mail.com"
     * at the end, that portion will be removed.
     */
    public String            useridTransformationRegex;

    /*
     * The replacement for the previously described use case.
     */
    public String            useridTransformationReplacement;

    /*
     * The ID of the Atlassian directory to be used to retrieve/create users.
     */
    public Long              directoryIdForNewUsers     = 1L;

    /*
     * If users should be removed from their existing local groups before adding them to the new
     * ones mapped in the attributes.
     */
    public boolean           removeFromGroups           = false;

    /*
     * This flag indicates that the SAML plugin is able to create groups if they specified in the
     * mapped GroupId attribute no exists in atlassian.
     */
    public boolean           addNonExistingGroups       = false;

    /*
     * Similar to the previous one, but about Organizations.
     */
    public boolean           addNonExistingOrganizations= false;

    /*
     * This flag indicates that the SAML plugin is able to update user attributes in the local
     * database.
     */
    public boolean           updateExisting             = false;

    /*
     * If the plugin will be able to update local users' attributes using the values extracted from
     * the SAML assertion, if found.
     */
    public boolean           enableUserUpdate           = false;

    /*
     * If the plugin will be able to create local users in case they don't exist, when a SAML
     * response with their data is found.
     */
    public boolean           enableUserCreation         = false;

    /*
     * If the usernames introduced by users should be transformed to lower-case before performing
     * the search.
     */
    public boolean           lowercaseConvert           = false;

    /*
     * If the group names provided at assertions should be transformed to lower-case before
     * accessing the local groups..
     */
    public boolean           lowercaseConvertGroups     = false;

    /*
     * Defines if the LogoutRequest has to be signed before sending it.
     */
    public boolean           signRequests               = true;

    /*
     * To configure server behaviour against various setups
     */
    public String            metadataurl;
    public String            metadataxml;
    public boolean           metadataignorecert;
    public boolean           useMetadataxml             = false;
    public boolean           acceptUnsignedLogoutResponse = true;
    public boolean           acceptUnsignedLogoutRequest = false;

    public boolean           useUrlFromRequest          = false;

    /*
     * In case of logout request, if we didn't sent a login request (probably due to "forced logout"
     * on backend), we can accept the logout request
     */
    public boolean           acceptLogoutRequestWithoutSessionIndex = false;

    @XmlElementWrapper(name = "attributeMapping")
    public HashMap<String, String> attributeMapping    = new HashMap<String, String>();

    public boolean  includeProtocolBindingInRequest = true;

    /**
     * Identifier of the SAML 2.0 IdP configuration to be shown at the IdP selector. This field has been designed to be used in
     * conjunction with customizable themes.
     */
    public String frontendId = null;

    /**
     * Creates and returns a new {@link V4IdpConfiguration} instance.
     */
    public V4IdpConfiguration() {

    }

    /**
     * A "copy-constructor" that creates a new {@link V4IdpConfiguration} instance with values equal to the ones in the given
     * instance of the {@link V4IdpConfiguration} class.
     *
     * @param other
     *            - The instance of {@link V4IdpConfiguration} containing the values to be copied in the new instance.
     */
    public V4IdpConfiguration(V4IdpConfiguration other) {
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

        // Contrary to other fields, the certificates collection needs to be instantiated before copying its contents...
        this.certificates = new ArrayList<String>();
        this.certificates.addAll(other.certificates);
        this.relayStateParameterName = other.relayStateParameterName;
        this.useridMatchesNameId = other.useridMatchesNameId;
        this.useridAttribute = other.useridAttribute;
        this.fullnameAttribute = other.fullnameAttribute;
        this.emailAttribute = other.emailAttribute;
        this.groupAttribute = other.groupAttribute;
        this.organizationAttribute = other.organizationAttribute;

        // Also the organizations for new SD customers list...
        this.organizationsForNewSdCustomers = new ArrayList<String>();
        this.organizationsForNewSdCustomers.addAll(other.organizationsForNewSdCustomers);
        this.acceptUnsignedLogoutResponse = other.acceptUnsignedLogoutResponse;
        this.acceptUnsignedLogoutRequest = other.acceptUnsignedLogoutRequest;
        this.acceptLogoutRequestWithoutSessionIndex = other.acceptLogoutRequestWithoutSessionIndex;

        this.authenticationAttribute = other.authenticationAttribute;

        // The additionalAttributes map is already instantiated at its declaration, so the contents
        // are copied into it...
        this.additionalAttributes.putAll(other.additionalAttributes);

        this.groupsForNewUsers = other.groupsForNewUsers;
        this.groupsForNewSdCustomers = other.groupsForNewSdCustomers;
        this.useridTransformationRegex = other.useridTransformationRegex;
        this.useridTransformationReplacement = other.useridTransformationReplacement;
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

        // And.. one more time... the attributeMapping HashMap is instantiated before copying its contents...
        this.attributeMapping = new HashMap<String, String>();
        this.attributeMapping.putAll(other.attributeMapping);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.priritor.atlasplugins.samlsso.configuration.loader.VersionedIdPConfiguration#migrateToNewerModelVersion()
     */
    @Override
    public V5IdpConfiguration migrateToNewerModelVersion() {
        V5IdpConfiguration destinationData = new V5IdpConfiguration();
        destinationData.id = this.id;
        destinationData.weight = this.weight;
        destinationData.name = this.name;
        destinationData.description = this.description;
        destinationData.postBindingURL = this.postBindingURL;
        destinationData.postBindingLogoutURL = this.postBindingLogoutURL;
        destinationData.redirectBindingURL = this.redirectBindingURL;
        destinationData.redirectBindingLogoutURL = this.redirectBindingLogoutURL;
        destinationData.selectedLoginBinding = this.selectedLoginBinding;
        destinationData.selectedLogoutBinding = translate(this.selectedLogoutBinding);
        destinationData.nameIdFormatInRequest = this.nameIdFormatInRequest;
        destinationData.entityId = this.entityId;
        destinationData.useUrlFromRequest = this.useUrlFromRequest;
        destinationData.certificates = new ArrayList<String>();             // The certificates collection needs to be instantiated before
        destinationData.certificates.addAll(this.certificates);             // copying its contents...
        destinationData.relayStateParameterName = this.relayStateParameterName;
        destinationData.useridMatchesNameId = this.useridMatchesNameId;
        destinationData.useridAttribute = this.useridAttribute;
        destinationData.fullnameAttribute = this.fullnameAttribute;
        destinationData.emailAttribute = this.emailAttribute;
        destinationData.groupAttribute = this.groupAttribute;
        destinationData.organizationAttribute = this.organizationAttribute;
        destinationData.organizationsForNewSdCustomers = new ArrayList<String>();   // Also the organizations for new SD customers list...
        destinationData.organizationsForNewSdCustomers.addAll(this.organizationsForNewSdCustomers);
        destinationData.acceptUnsignedLogoutResponse = this.acceptUnsignedLogoutResponse;
        destinationData.acceptUnsignedLogoutRequest = this.acceptUnsignedLogoutRequest;
        destinationData.acceptLogoutRequestWithoutSessionIndex = this.acceptLogoutRequestWithoutSessionIndex;
        destinationData.authenticationAttribute = this.authenticationAttribute;
        destinationData.additionalAttributes.putAll(this.additionalAttributes);
        destinationData.groupsForNewUsers = this.groupsForNewUsers;
        destinationData.groupsForNewSdCustomers = this.groupsForNewSdCustomers;

        // If both fields are valid, transfers their information to a new RegexAndReplacement object which is later added to the list of
        // useridTransformations
        // belonging to the destination configuration data.
        if (this.useridTransformationRegex != null && !this.useridTransformationRegex.trim().isEmpty()
            && this.useridTransformationReplacement != null) {
            destinationData.useridTransformations.add(new RegexAndReplacement(this.useridTransformationRegex, this.useridTransformationReplacement));
        }

        destinationData.directoryIdForNewUsers = this.directoryIdForNewUsers;
        destinationData.removeFromGroups = this.removeFromGroups;
        destinationData.updateExisting = this.updateExisting;
        destinationData.addNonExistingGroups = this.addNonExistingGroups;
        destinationData.addNonExistingOrganizations = this.addNonExistingOrganizations;
        destinationData.enableUserUpdate = this.enableUserUpdate;
        destinationData.enableUserCreation = this.enableUserCreation;
        destinationData.lowercaseConvert = this.lowercaseConvert;
        destinationData.lowercaseConvertGroups = this.lowercaseConvertGroups;
        destinationData.signRequests = this.signRequests;
        destinationData.includeProtocolBindingInRequest = this.includeProtocolBindingInRequest;
        destinationData.metadataurl = this.metadataurl;
        destinationData.metadataxml = this.metadataxml;
        destinationData.metadataignorecert = this.metadataignorecert;
        destinationData.useMetadataxml = this.useMetadataxml;
        destinationData.attributeMapping = new HashMap<String, String>();   // The attributeMapping HashMap is instantiated before
        destinationData.attributeMapping.putAll(this.attributeMapping);     // copying its contents...

        return destinationData;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(V4IdpConfiguration o) {
        return weight.compareTo(o.weight);
    }

    /**
     * Translates the given value in the "selectedLogoutBinding" from model version 4 ({@link V4IdpConfiguration#selectedLogoutBinding}),
     * to its corresponding value in model version 5.
     *
     * @param v4LogoutBinding
     *            - The value from model version 4's {@link V4IdpConfiguration#selectedLogoutBinding}.
     *
     * @return The same value provided, but as representation of model version 5's
     *               {@link com.priritor.atlasplugins.samlsso.configuration.loader.V5IdpConfiguration.LogoutBinding}.
     */
    private static com.priritor.atlasplugins.samlsso.configuration.loader.V5IdpConfiguration.LogoutBinding translate(LogoutBinding v4LogoutBinding) {
        switch (v4LogoutBinding) {
        case REDIRECT:
            return V5IdpConfiguration.LogoutBinding.REDIRECT;
        case DISABLE:
            return V5IdpConfiguration.LogoutBinding.DISABLE;
        case POST:
            return V5IdpConfiguration.LogoutBinding.POST;
        default:
            return V5IdpConfiguration.LogoutBinding.DISABLE;
        }
    }
}
