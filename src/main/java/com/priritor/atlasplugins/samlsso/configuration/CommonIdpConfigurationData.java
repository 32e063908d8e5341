/*
 * Base configuration shared by the SAML, OIDC and OAuth2 identity provider kinds, read and written
 * with Jackson. The protocolType field also acts as the type discriminator that picks the subclass
 * when reading, and unknown JSON properties are ignored. Subclasses copy the shared fields through
 * the protected copy constructor, and configurations sort by weight.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.VersionedIdPConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import jakarta.annotation.Nonnull;

import java.util.List;

/**
 * EXISTING_PROPERTY with visible=true makes Jackson use protocolType to choose the subclass and
 * also store it in the field. When writing, the id comes from the field itself, so it must
 * serialize as SAML, OIDC or OAU2 to read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "protocolType", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = SamlIdpConfigurationData.class, name = "SAML"),
        @JsonSubTypes.Type(value = OidcIdpConfigurationData.class, name = "OIDC"),
        @JsonSubTypes.Type(value = OAuth2IdpConfigurationData.class, name = "OAU2")
})
public abstract class CommonIdpConfigurationData implements Comparable<CommonIdpConfigurationData>, VersionedIdPConfiguration {

    // No default implementation is declared, so JSON without a protocolType gives Jackson no
    // subtype to choose and reading fails.
    public ProtocolType protocolType = ProtocolType.NONE;
    public IdPType idpType = IdPType.OTHER;
    public String idpId;

    // weight for query order
    public Integer weight;

    public Integer id = null;
    public String name;
    public String description;

    // Connector for retrieving user details
    public String userSyncConnectorUID = "None";

    public AttributeTransformationConfig userSyncLookupTransformation = AttributeTransformationConfig.create("ATTR_NAMEID", Target.Type.NONE, "US_LOOKUP");

    public boolean enableAdditionalAuthentication = true;
    // Hide the password field during additional authentication
    public boolean hidePasswordFieldForAdditionalAuthentication = false;
    // Use the SP URL as seen by the user
    public boolean useUrlFromRequest = false;

    public String findByAttributeName = "ATTR_NAME";

    // Defaults to null rather than an empty list, so code that reads it must handle null.
    public List<AttributeTransformationConfig> attributeTransformations = null;

    public enum UserUpdateMethod {
        NONE, SAML, CONNECTOR, CONNECTORANDSAML
    }

    public UserUpdateMethod userUpdateMethod = UserUpdateMethod.NONE;

    public boolean enableUserReactivation = true;

    public boolean allowChangingActiveStateOnConnectorUpdate = false;

    public boolean shouldDisplayIdpButtonOnLoginPage = false;
    public String idpButtonText;
    public boolean shouldSendLoginHint = false;
    public String loginHintParameterName;

    // Returns the same instance with no field changed, unless a subclass overrides it.
    @Override
    public VersionedIdPConfiguration migrateToNewerModelVersion() {
        // don't migrate anything yet
        return this;
    }

    // Leaves every field at its declared default, so Jackson overwrites only the properties
    // present in the JSON.
    protected CommonIdpConfigurationData() {
        // used by Jackson for deserialization
    }

    // Shallow copy: userSyncLookupTransformation and the attributeTransformations list are the
    // same objects as in the original, so a change made through the copy also shows in the
    // original.
    protected CommonIdpConfigurationData(CommonIdpConfigurationData original) {
        this.protocolType = original.protocolType;
        this.idpType = original.idpType;
        this.idpId = original.idpId;

        this.id = original.id;
        this.weight = original.weight;
        this.name = original.name;
        this.description = original.description;

        this.userSyncConnectorUID = original.userSyncConnectorUID;
        this.userSyncLookupTransformation = original.userSyncLookupTransformation;
        
        this.enableAdditionalAuthentication = original.enableAdditionalAuthentication;
        this.hidePasswordFieldForAdditionalAuthentication = original.hidePasswordFieldForAdditionalAuthentication;

        this.useUrlFromRequest = original.useUrlFromRequest;
        this.attributeTransformations = original.attributeTransformations;

        this.findByAttributeName = original.findByAttributeName;

        this.userUpdateMethod = original.userUpdateMethod;

        this.enableUserReactivation = original.enableUserReactivation;
        this.allowChangingActiveStateOnConnectorUpdate = original.allowChangingActiveStateOnConnectorUpdate;

        this.shouldDisplayIdpButtonOnLoginPage = original.shouldDisplayIdpButtonOnLoginPage;
        this.idpButtonText = original.idpButtonText;
        this.shouldSendLoginHint = original.shouldSendLoginHint;
        this.loginHintParameterName = original.loginHintParameterName;
    }

    @Override
    public int compareTo(@Nonnull CommonIdpConfigurationData other) {
        // Ordering uses weight alone. Weights 10 and 20 give a negative result, so 10 sorts first.
        // A null weight on either side throws NullPointerException, and equal weights compare as
        // 0.
        return weight.compareTo(other.weight);
    }
}
