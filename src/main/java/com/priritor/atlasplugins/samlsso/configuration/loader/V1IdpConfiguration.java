/*
 * Models one identity-provider entry of the version-1 configuration as JavaBean properties. JAXB
 * binds it through getter and setter pairs, and Jackson maps it by name while ignoring unknown
 * properties. Besides plain accessors, it offers list views of three string settings through
 * Utils.splitString. Its migration step copies the properties into a new V2IdpConfiguration,
 * renaming url to postBindingURL and issuer to entityId, and rebuilds the attribute map as a
 * separate HashMap. ssoUrl is excluded from XML binding and is not carried into the V2 object.
 */
package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * PROPERTY access takes XML element names from the accessor names, e.g. getMetadataurl gives
 * metadataurl, so renaming an accessor changes the stored format.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class V1IdpConfiguration implements VersionedIdPConfiguration {

    /**
     * A no-argument constructor is needed so JAXB and Jackson can create the bean before calling
     * its setters.
     */
    public V1IdpConfiguration() {
    }

    /**
     * Boxed, so an unset id stays null, and the migration passes it on as null.
     */
    private Integer id = null;
    private String name;
    private String description;
    private String url;
    private String issuer;
    private String certificate;
    private String secondCertificate;
    private String relayStateParameterName;
    /**
     * ssoUrl and the attribute-name fields start as null; if nothing sets them, the migration
     * copies those nulls unchanged.
     */
    private String ssoUrl = null;
    private String useridAttribute = null;
    private String fullnameAttribute = null;
    private String emailAttribute = null;
    private String groupAttribute = null;
    /**
     * groupsForNewUsers, groupsForNewSdCustomers and emailDomains are each stored as one string
     * and split only on demand by the matching List getters.
     */
    private String groupsForNewUsers = null;
    private String groupsForNewSdCustomers = null;
    private String emailDomains = null;
    /**
     * Per-IdP transformation pair, separate from the fields of the same names on
     * V1ConfigurationData; each pair is migrated on its own.
     */
    private String useridTransformationRegex;
    private String useridTransformationReplacement;
    private Long directoryIdForNewUsers;

    /**
     * Defaults used when stored XML lacks the element: omitRequestedAuthnContext starts true, and
     * every other flag starts false.
     */
    private boolean omitRequestedAuthnContext = true;
    private boolean removeFromGroups = false;
    private boolean updateExisting = false;
    private boolean enableUserUpdate = false;
    private boolean lowercaseConvert = false;
    private boolean lowercaseConvertGroups = false;
    private String metadataurl;
    private String metadataxml;
    private boolean metadataignorecert;
    private boolean useMetadataxml = false;
    /**
     * Starts empty, so an entry created without attributes migrates with an empty map rather than
     * failing in the copy loop.
     */
    private HashMap<String,String> idpAttributes = new HashMap<String, String>();

    /**
     * The wrapper element groups the map entries under idpAttributes; the getter returns the live
     * map, so a caller who modifies it changes this entry.
     */
    @XmlElementWrapper(name="idpAttributes")
    public Map<String,String> getIdpAttributes() {

        return idpAttributes;
    }

    /**
     * Stores the given map object itself rather than a copy, so later changes through the caller's
     * reference show up here.
     */
    public void setIdpAttributes(HashMap<String, String> idpAttributes) {

        this.idpAttributes = idpAttributes;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public Integer getId() {

        return id;
    }

    public void setId(Integer id) {

        this.id = id;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    /**
     * The migration stores this value as postBindingURL on the V2 object.
     */
    public String getUrl() {

        return url;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    public String getCertificate() {

        return certificate;
    }

    public void setCertificate(String certificate) {

        this.certificate = certificate;
    }

    public String getSecondCertificate() {

        return secondCertificate;
    }

    public void setSecondCertificate(String secondCertificate) {

        this.secondCertificate = secondCertificate;
    }

    public String getRelayStateParameterName() {

        return relayStateParameterName;
    }

    public void setRelayStateParameterName(String relayStateParameterName) {

        this.relayStateParameterName = relayStateParameterName;
    }

    public String getUseridTransformationRegex() {

        return useridTransformationRegex;
    }

    public void setUseridTransformationRegex(String useridTransformationRegex) {

        this.useridTransformationRegex = useridTransformationRegex;
    }

    public String getUseridTransformationReplacement() {

        return useridTransformationReplacement;
    }

    public void setUseridTransformationReplacement(String useridTransformationReplacement) {

        this.useridTransformationReplacement = useridTransformationReplacement;
    }

    public boolean isOmitRequestedAuthnContext() {

        return omitRequestedAuthnContext;
    }

    public void setOmitRequestedAuthnContext(boolean omitRequestedAuthnContext) {

        this.omitRequestedAuthnContext = omitRequestedAuthnContext;
    }

    public boolean isEnableUserUpdate() {

        return enableUserUpdate;
    }

    public void setEnableUserUpdate(boolean enableUserUpdate) {

        this.enableUserUpdate = enableUserUpdate;
    }

    public boolean isLowercaseConvert() {

        return lowercaseConvert;
    }

    public void setLowercaseConvert(boolean lowercaseConvert) {

        this.lowercaseConvert = lowercaseConvert;
    }

    public boolean isLowercaseConvertGroups() {

        return lowercaseConvertGroups;
    }

    public void setLowercaseConvertGroups(boolean lowercaseConvertGroups) {

        this.lowercaseConvertGroups = lowercaseConvertGroups;
    }

    public boolean isRemoveFromGroups() {

        return removeFromGroups;
    }

    public void setRemoveFromGroups(boolean removeFromGroups) {

        this.removeFromGroups = removeFromGroups;
    }

    public boolean isUpdateExisting() {

        return updateExisting;
    }

    public void setUpdateExisting(boolean updateExisting) {

        this.updateExisting = updateExisting;
    }

    /**
     * The migration carries this value into V2 under the name entityId.
     */
    public String getIssuer() {

        return issuer;
    }

    public void setIssuer(String issuer) {

        this.issuer = issuer;
    }

    public String getMetadataurl() {

        return metadataurl;
    }

    public void setMetadataurl(String metadataurl) {

        this.metadataurl = metadataurl;
    }

    public boolean isMetadataignorecert() {

        return metadataignorecert;
    }

    public void setMetadataignorecert(boolean metadataignorecert) {

        this.metadataignorecert = metadataignorecert;
    }

    public String getMetadataxml() {

        return metadataxml;
    }

    public void setMetadataxml(String metadataxml) {

        this.metadataxml = metadataxml;
    }

    /**
     * The migration copies metadataurl, metadataxml, metadataignorecert and this flag as they are,
     * without checking which source applies.
     */
    public boolean isUseMetadataxml() {

        return useMetadataxml;
    }

    public void setUseMetadataxml(boolean useMetadataxml) {

        this.useMetadataxml = useMetadataxml;
    }

    /**
     * The XmlTransient on the matching setter keeps this property out of XML, and
     * migrateToNewerModelVersion does not copy it.
     */
    public String getSsoUrl() {

        return ssoUrl;
    }

    public String getUseridAttribute() {

        return useridAttribute;
    }

    public void setUseridAttribute(String useridAttribute) {

        this.useridAttribute = useridAttribute;
    }

    public String getFullnameAttribute() {

        return fullnameAttribute;
    }

    public void setFullnameAttribute(String fullnameAttribute) {

        this.fullnameAttribute = fullnameAttribute;
    }

    public String getEmailAttribute() {

        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {

        this.emailAttribute = emailAttribute;
    }

    public String getGroupAttribute() {

        return groupAttribute;
    }

    public void setGroupAttribute(String groupAttribute) {

        this.groupAttribute = groupAttribute;
    }

    public String getGroupsForNewUsers() {

        return groupsForNewUsers;
    }

    /**
     * Recomputed from the stored string on every call with nothing cached, so it always reflects
     * the latest setGroupsForNewUsers.
     */
    public List<String> getGroupsForNewUsersList() {

        return Utils.splitString(getGroupsForNewUsers());
    }

    public void setGroupsForNewUsers(String groupsForNewUsers) {

        this.groupsForNewUsers = groupsForNewUsers;
    }

    public String getGroupsForNewSdCustomers() {

        return groupsForNewSdCustomers;
    }

    /**
     * Recomputed from groupsForNewSdCustomers on each call, in the same way as the new-users list.
     */
    public List<String> getGroupsForNewSdCustomersList() {

        return Utils.splitString(getGroupsForNewSdCustomers());
    }

    public void setGroupsForNewSdCustomers(String groupsForNewSdCustomers) {

        this.groupsForNewSdCustomers = groupsForNewSdCustomers;
    }

    /**
     * Boxed, so a directory id that was never set stays null through the migration.
     */
    public Long getDirectoryIdForNewUsers() {

        return directoryIdForNewUsers;
    }

    public void setDirectoryIdForNewUsers(Long directoryIdForNewUsers) {

        this.directoryIdForNewUsers = directoryIdForNewUsers;
    }

    public String getEmailDomains() {

        return emailDomains;
    }

    /**
     * Recomputed from emailDomains on each call; changes made to the returned list are not written
     * back to the stored string.
     */
    public List<String> getEmailDomainsList() {

        return Utils.splitString(getEmailDomains());
    }

    public void setEmailDomains(String emailDomains) {

        this.emailDomains = emailDomains;
    }

    /**
     * Under property access, marking the setter XmlTransient removes the whole ssoUrl property
     * from XML binding, so it is neither written nor read.
     */
    @XmlTransient
    public void setSsoUrl(String ssoUrl) {

        this.ssoUrl = ssoUrl;
    }

    /**
     * Reads every value through its getter rather than the field, so a subclass that overrides a
     * getter changes what gets migrated. Strings and boxed numbers are shared with the new object;
     * only the attribute map is rebuilt.
     */
    @Override
    public V2IdpConfiguration migrateToNewerModelVersion() {

        V2IdpConfiguration migratedIdpConfiguration = new V2IdpConfiguration();
        migratedIdpConfiguration.id = this.getId();
        migratedIdpConfiguration.name = this.getName();
        migratedIdpConfiguration.description = this.getDescription();
        migratedIdpConfiguration.postBindingURL = this.getUrl();
        migratedIdpConfiguration.entityId = this.getIssuer();
        migratedIdpConfiguration.certificate = this.getCertificate();
        migratedIdpConfiguration.secondCertificate = this.getSecondCertificate();
        migratedIdpConfiguration.relayStateParameterName = this.getRelayStateParameterName();
        migratedIdpConfiguration.useridAttribute = this.getUseridAttribute();
        migratedIdpConfiguration.fullnameAttribute = this.getFullnameAttribute();
        migratedIdpConfiguration.emailAttribute = this.getEmailAttribute();
        migratedIdpConfiguration.groupAttribute = this.getGroupAttribute();
        migratedIdpConfiguration.groupsForNewUsers = this.getGroupsForNewUsers();
        migratedIdpConfiguration.groupsForNewSdCustomers = this.getGroupsForNewSdCustomers();
        migratedIdpConfiguration.emailDomains = this.getEmailDomains();
        migratedIdpConfiguration.useridTransformationRegex = this.getUseridTransformationRegex();
        migratedIdpConfiguration.useridTransformationReplacement = this.getUseridTransformationReplacement();
        migratedIdpConfiguration.directoryIdForNewUsers = this.getDirectoryIdForNewUsers();
        migratedIdpConfiguration.removeFromGroups = this.isRemoveFromGroups();
        migratedIdpConfiguration.updateExisting = this.isUpdateExisting();
        migratedIdpConfiguration.enableUserUpdate = this.isEnableUserUpdate();
        migratedIdpConfiguration.lowercaseConvert = this.isLowercaseConvert();
        migratedIdpConfiguration.lowercaseConvertGroups = this.isLowercaseConvertGroups();
        migratedIdpConfiguration.metadataurl = this.getMetadataurl();
        migratedIdpConfiguration.metadataxml = this.getMetadataxml();
        migratedIdpConfiguration.metadataignorecert = this.isMetadataignorecert();
        migratedIdpConfiguration.useMetadataxml = this.isUseMetadataxml();
        // Copies the entries one by one into a new HashMap so the V2 object never shares the v1
        // map, e.g. {uid=userid} becomes an equal but separate map, with null values copied as
        // null.
        Map<String,String> v1IdpAttr = this.getIdpAttributes();
        HashMap<String,String> idpAttr = new HashMap<String, String>();
        for(String key : v1IdpAttr.keySet()){
            idpAttr.put(key, v1IdpAttr.get(key));
        }
        migratedIdpConfiguration.idpAttributes = idpAttr;

        return migratedIdpConfiguration;
    }

}
