/*
 * Holds one identity provider's version 2 settings and converts them into a V3IdpConfiguration.
 * equals compares every declared field by reflection, and clone copies every non-static field the
 * same way, so a copy shares its two attribute maps with the source. Entries sort by id, and
 * migration also reuses the id as the V3 weight. The header and email-domain fields are not
 * migrated here; V2ConfigurationData reads them while migrating its IdP list and keys those
 * routing entries by this id.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.SAMLWrapper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class V2IdpConfiguration implements Cloneable, Comparable<V2IdpConfiguration>, VersionedIdPConfiguration
{
    private static final Logger logger = LoggerFactory.getLogger(V2IdpConfiguration.class);

    /**
     * This may be null, but compareTo and migration depend on it. compareTo throws
     * NullPointerException if either id is null, and migration uses the id as both the V3 id and
     * the weight.
     */
    public Integer id = null;
    public String name;
    public String description;
    public String postBindingURL;
    public String postBindingLogoutURL;
    public String redirectBindingURL;
    public String redirectBindingLogoutURL;
    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
    /**
     * Migration never reads this field; the V3 logout binding is derived from enableSingleLogout
     * and selectedLoginBinding instead.
     */
    public SAMLWrapper.Binding selectedLogoutBinding = SAMLWrapper.Binding.POST;
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;
    public String entityId;
    /**
     * Together with secondCertificate, this goes into the V3 certificate list in that order, and
     * null or empty values are skipped.
     */
    public String certificate;
    public String secondCertificate;
    public String relayStateParameterName;
    public String useridAttribute = null;
    public String fullnameAttribute = null;
    public String emailAttribute = null;
    public String groupAttribute = null;
    public String groupsForNewUsers = null;
    public String groupsForNewSdCustomers = null;
    /**
     * This is one separated string; V2ConfigurationData splits it and adds one email-domain
     * routing entry per domain for this id.
     */
    public String emailDomains = null;
    /**
     * Only V2ConfigurationData migration reads this. A non-blank header becomes a routing entry
     * for this id, with requestHeaderValue as its value, or ".*" when that value is blank.
     */
    public String requestHeader = null;
    public String requestHeaderValue = null;
    public String useridTransformationRegex;
    public String useridTransformationReplacement;
    public Long directoryIdForNewUsers;
    public boolean removeFromGroups = false;
    public boolean updateExisting = false;
    public boolean enableUserUpdate = false;
    public boolean lowercaseConvert = false;
    public boolean lowercaseConvertGroups = false;
    public boolean signRequests = false;
    public boolean enableSingleLogout = false;

    public String metadataurl;
    public String metadataxml;
    public boolean metadataignorecert;
    public boolean useMetadataxml = false;

    /**
     * Migration merges this map into attributeMapping, and on a shared key the value from this map
     * wins.
     */
    @XmlElementWrapper(name = "idpAttributes")
    public HashMap<String, String> idpAttributes = new HashMap<String, String>();

    @XmlElementWrapper(name = "attributeMapping")
    public HashMap<String, String> attributeMapping = new HashMap<String, String>();

    /**
     * Compares every declared field by reflection without skipping any. Two nulls match and a null
     * against a value does not; the HashMaps compare by content, and the static logger is the same
     * on both sides. Reflection failures are rethrown wrapped in a RuntimeException.
     */
    @Override
    public boolean equals(Object otherObject)
    {
        if (otherObject == null)
        {
            return false;
        }

        if (otherObject instanceof V2IdpConfiguration)
        {
            V2IdpConfiguration other = (V2IdpConfiguration) otherObject;
            Field[] fields = this.getClass().getDeclaredFields();
            try
            {
                for (int i = 0; i < fields.length; i++)
                {
                    Object thisField = fields[i].get(this);
                    Object otherField = fields[i].get(other);

                    if (thisField == null && otherField != null)
                    {
                        logger.debug("{} differs", fields[i].getName());
                        return false;
                    }

                    if (thisField != null && otherField == null)
                    {
                        logger.debug("{} differs", fields[i].getName());
                        return false;
                    }

                    if (thisField != null && otherField != null)
                    {
                        if (!thisField.equals(otherField))
                        {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }

            return true;

        }

        return false;
    }

    /**
     * Makes a shallow copy: scalars and strings are copied over, but idpAttributes and
     * attributeMapping are the same HashMap objects as in the source, so changing one object's
     * maps changes the other's. The static logger is skipped because it is static final and cannot
     * be set.
     */
    @Override
    public V2IdpConfiguration clone()
    {
        try
        {
            V2IdpConfiguration ret = new V2IdpConfiguration();

            Field[] fields = this.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (!Modifier.isStatic(fields[i].getModifiers()))
                {
                    fields[i].set(ret, fields[i].get(this));
                }
            }

            return ret;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Orders entries by id in ascending order, so id 2 sorts before id 5. Two entries with the
     * same id compare as 0 even when their other fields differ.
     */
    @Override
    public int compareTo(V2IdpConfiguration other)
    {
        return this.id.compareTo(other.id);
    }

    /**
     * Builds a new V3IdpConfiguration. Scalar settings are copied across, and the separated group
     * strings are split into lists.
     */
    @Override
    public V3IdpConfiguration migrateToNewerModelVersion()
    {
        V3IdpConfiguration migratedIdpConfiguration = new V3IdpConfiguration();

        migratedIdpConfiguration.id = this.id;
        // The id doubles as the weight, so id 3 gives weight 3 and the V2 id order carries over.
        migratedIdpConfiguration.weight = this.id;

        migratedIdpConfiguration.name = this.name;
        migratedIdpConfiguration.description = this.description;
        migratedIdpConfiguration.postBindingURL = this.postBindingURL;
        migratedIdpConfiguration.postBindingLogoutURL = this.postBindingLogoutURL;
        migratedIdpConfiguration.redirectBindingURL = this.redirectBindingURL;
        migratedIdpConfiguration.redirectBindingLogoutURL = this.redirectBindingLogoutURL;
        migratedIdpConfiguration.selectedLoginBinding = this.selectedLoginBinding;

        // With single logout on, the logout binding mirrors the login binding, so a REDIRECT login
        // gives a REDIRECT logout. A login binding other than POST or REDIRECT leaves it
        // unassigned here. With single logout off, it is DISABLE.
        if (this.enableSingleLogout)
        {
            switch (this.selectedLoginBinding)
            {
                case POST:
                    migratedIdpConfiguration.selectedLogoutBinding = V3IdpConfiguration.LogoutBinding.POST;
                    break;
                case REDIRECT:
                    migratedIdpConfiguration.selectedLogoutBinding = V3IdpConfiguration.LogoutBinding.REDIRECT;
                    break;
                default:
                    break;
            }
        }
        else
        {
            migratedIdpConfiguration.selectedLogoutBinding = V3IdpConfiguration.LogoutBinding.DISABLE;
        }

        migratedIdpConfiguration.nameIdFormatInRequest = this.nameIdFormatInRequest;
        migratedIdpConfiguration.entityId = this.entityId;

        // Only non-empty certificates are kept, so a configuration with just secondCertificate
        // yields a list with one entry. A whitespace-only value passes, because the check tests
        // length without trimming.
        if (this.certificate != null && this.certificate.length() > 0)
        {
            migratedIdpConfiguration.certificates.add(this.certificate);
        }

        if (this.secondCertificate != null && this.secondCertificate.length() > 0)
        {
            migratedIdpConfiguration.certificates.add(this.secondCertificate);
        }

        migratedIdpConfiguration.relayStateParameterName = this.relayStateParameterName;
        migratedIdpConfiguration.useridAttribute = this.useridAttribute;
        migratedIdpConfiguration.fullnameAttribute = this.fullnameAttribute;
        migratedIdpConfiguration.emailAttribute = this.emailAttribute;
        migratedIdpConfiguration.groupAttribute = this.groupAttribute;

        // additionalAttributes has no V2 source, so it starts empty.
        migratedIdpConfiguration.additionalAttributes = new HashMap<>();

        migratedIdpConfiguration.groupsForNewUsers = Utils.splitString(this.groupsForNewUsers);
        migratedIdpConfiguration.groupsForNewSdCustomers = Utils.splitString(this.groupsForNewSdCustomers);

        migratedIdpConfiguration.useridTransformationRegex = this.useridTransformationRegex;
        migratedIdpConfiguration.useridTransformationReplacement = this.useridTransformationReplacement;
        migratedIdpConfiguration.directoryIdForNewUsers = this.directoryIdForNewUsers;

        migratedIdpConfiguration.removeFromGroups = this.removeFromGroups;

        migratedIdpConfiguration.updateExisting = this.updateExisting;
        migratedIdpConfiguration.enableUserUpdate = this.enableUserUpdate;
        migratedIdpConfiguration.lowercaseConvert = this.lowercaseConvert;
        migratedIdpConfiguration.lowercaseConvertGroups = this.lowercaseConvertGroups;

        migratedIdpConfiguration.signRequests = this.signRequests;

        migratedIdpConfiguration.metadataurl = this.metadataurl;
        migratedIdpConfiguration.metadataxml = this.metadataxml;
        migratedIdpConfiguration.metadataignorecert = this.metadataignorecert;
        migratedIdpConfiguration.useMetadataxml = this.useMetadataxml;

        // The V3 object takes this very map, so the putAll below also adds idpAttributes into this
        // object's attributeMapping. For example, {a=x} plus idpAttributes {a=y, b=z} leaves both
        // objects holding {a=y, b=z}.
        migratedIdpConfiguration.attributeMapping = this.attributeMapping;
        migratedIdpConfiguration.attributeMapping.putAll(this.idpAttributes); //merges "idpAttributes" old attributes into the new "attributeMapping" configuration

        // These V3 settings have no V2 source, so they get fixed values.
        migratedIdpConfiguration.includeProtocolBindingInRequest = true;
        migratedIdpConfiguration.frontendId = null;

        //the userid matches the NameID only when no userid attribute, transformation or lowercasing is configured
        if (    ( this.useridAttribute != null && !this.useridAttribute.trim().isEmpty() ) ||
                ( this.useridTransformationRegex != null && !this.useridTransformationRegex.trim().isEmpty() ) ||
                 this.lowercaseConvert
            )
        {
            migratedIdpConfiguration.useridMatchesNameId = false;
        }
        else
        {
            // This branch is reached when, for example, useridAttribute holds only spaces, the
            // regex is null and lowercaseConvert is false, because blank strings count as unset.
            migratedIdpConfiguration.useridMatchesNameId = true;
        }

        return migratedIdpConfiguration;
    }
}
