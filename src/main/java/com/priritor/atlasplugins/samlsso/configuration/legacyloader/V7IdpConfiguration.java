/*
 * Holds one identity provider's settings in the version 7 configuration model as public fields.
 * JAXB binds these fields directly, and Jackson reads them while skipping unknown keys. The field
 * initializers supply the value of any setting missing from the input. The copy constructor builds
 * a new instance from another one, taking some collections into fresh containers. compareTo orders
 * instances by weight.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import jakarta.annotation.Nonnull;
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
public class V7IdpConfiguration implements Comparable<V7IdpConfiguration>, VersionedIdPConfiguration {
  public enum LogoutBinding {
    POST, REDIRECT, DISABLE
  }

  public enum UserUpdateMethod {
    NONE,
    SAML,
    CONNECTOR,
    CONNECTORANDSAML
  }

  /**
   * Default of userSyncConnector, marking that no connector is selected.
   */
  public final static int NO_USERSYNC_CONNECTOR = -1;

  public Integer id = null;
  /**
   * Sort key for compareTo; it has no default, so an instance built in code needs a weight before
   * it is sorted.
   */
  public Integer weight;
  public String name;
  public String description;
  public String postBindingURL;
  public String postBindingLogoutURL;
  public String redirectBindingURL;
  public String redirectBindingLogoutURL;
  public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
  /**
   * Logout defaults to DISABLE, while the login binding defaults to POST.
   */
  public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;
  public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;
  public String entityId;

  /**
   * The wrapper nests the list in XML as one certificates element holding a certificate element
   * per entry; the other wrapped lists follow the same pattern.
   */
  @XmlElementWrapper(name = "certificates")
  @XmlElement(name = "certificate")
  public List<String> certificates = new ArrayList<>();

  public boolean useridMatchesNameId = true;
  /**
   * RelayState is the parameter name the SAML bindings define; this field lets a different name be
   * configured.
   */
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

  public Long directoryIdForNewUsers = 1L;
  public boolean removeFromGroups = false;
  public boolean addNonExistingGroups = false;
  public boolean addNonExistingOrganizations = false;
  public boolean updateExisting = false;
  public boolean enableUserCreation = false;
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

  public UserUpdateMethod userUpdateMethod = UserUpdateMethod.NONE;
  public String attributeForUserSyncLookup = null;
  public int userSyncConnector = NO_USERSYNC_CONNECTOR;
  /**
   * Without wrapper annotations, JAXB writes each entry as a separate element named after the
   * field.
   */
  public List<MutableRegexAndReplacement> userSyncLookupTransformations = new ArrayList<>();

  @XmlElementWrapper(name = "attributeMapping")
  public Map<String, String> attributeMapping = new HashMap<>();

  public boolean includeProtocolBindingInRequest = true;

  public String frontendId = null;

  public V7IdpConfiguration() {
  }

  /**
   * Copies other field by field; the certificate, new-customer organization and user-sync lookup
   * lists are copied into new ArrayList objects holding the same elements.
   */
  public V7IdpConfiguration(V7IdpConfiguration other) {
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
    // Adds into the HashMap already created by this object's field initializer rather than
    // replacing it.
    this.additionalAttributes.putAll(other.additionalAttributes);
    this.groupsForNewUsers = other.groupsForNewUsers;
    this.groupsForNewSdCustomers = other.groupsForNewSdCustomers;

    // Each userid transformation is rebuilt with new MutableRegexAndReplacement(v) and appended to
    // the empty list from the field initializer; group transformations below are copied the same
    // way.
    other.useridTransformations.forEach(v -> this.useridTransformations.add(new MutableRegexAndReplacement(v)));

    this.skipUntransformedGroups = other.skipUntransformedGroups;
    other.groupTransformations.forEach(v -> this.groupTransformations.add(new MutableRegexAndReplacement(v)));

    this.skipUntransformedOrganizations = other.skipUntransformedOrganizations;
    this.organizationTransformations.addAll(other.organizationTransformations);

    this.directoryIdForNewUsers = other.directoryIdForNewUsers;
    this.removeFromGroups = other.removeFromGroups;
    this.updateExisting = other.updateExisting;
    this.addNonExistingGroups = other.addNonExistingGroups;
    this.addNonExistingOrganizations = other.addNonExistingOrganizations;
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
    this.userUpdateMethod = other.userUpdateMethod;
    this.attributeForUserSyncLookup = other.attributeForUserSyncLookup;
    this.userSyncLookupTransformations = new ArrayList<>();
    this.userSyncLookupTransformations.addAll(other.userSyncLookupTransformations);
    this.frontendId = other.frontendId;
  }


  /**
   * Returns this same instance with no conversion.
   */
  @Override
  public V7IdpConfiguration migrateToNewerModelVersion() {
    return this;
  }

  /**
   * Ascending by weight: weights 1 and 3 give a negative result, so weight 1 sorts first. Both
   * weights must be non-null, since unboxing a null Integer throws NullPointerException.
   */
  @Override
  public int compareTo(@Nonnull V7IdpConfiguration o) {
    return this.weight.compareTo(o.weight);
  }
}
