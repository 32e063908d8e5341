/*
 * Wraps stored identity-provider settings for use at runtime. The constructor builds up to two
 * attribute transformers once from the stored data and keeps them. Every getter afterwards either
 * reads a field of the data object directly or returns one of those prebuilt transformers.
 * Subclasses pass in the data and an optional user adapter through the protected constructor.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import jakarta.annotation.Nullable;

import java.util.Collections;

public abstract class CommonRunningIdpConfiguration {

    /**
     * Held by reference and read on every getter call, so changes to its fields after construction
     * show through the plain getters but not through the transformers built in the constructor.
     */
    private final CommonIdpConfigurationData commonIdpConfigurationData;

    /**
     * Stays null unless the data carries a user sync lookup transformation.
     */
    private AttributeTransformer userSyncLookupTransformer;
    /**
     * Stays null unless findByAttributeName matches the target name of some attribute
     * transformation.
     */
    private AttributeTransformer userLookUpTransformer;
    private AttributeTransformationConfig userLookUpConfig;

    protected CommonRunningIdpConfiguration(CommonIdpConfigurationData commonIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        this.commonIdpConfigurationData = commonIdpConfigurationData;
        if (this.commonIdpConfigurationData.userSyncLookupTransformation != null) {
            // The translator gets a one-element list and returns a map, and its first value is
            // taken as the transformer; next() throws NoSuchElementException if translate() yields
            // an empty map.
            this.userSyncLookupTransformer = new AttributeTransformationConfigTranslator(
                    Collections.singletonList(this.commonIdpConfigurationData.userSyncLookupTransformation))
                    .withAtlasUserAdapter(atlasUserAdapter)
                    .translate().values().iterator().next();
        }

        //there is an attribute name to use to match on existing user
        if (this.commonIdpConfigurationData.findByAttributeName != null
                && this.commonIdpConfigurationData.attributeTransformations != null) {
            // The first match wins because of the break. For example, with findByAttributeName
            // "email" and configs targeting "username", "email", "email", the second config is
            // used and the third is ignored.
            for (AttributeTransformationConfig config : this.commonIdpConfigurationData.attributeTransformations) {
                // The comparison is case-sensitive, and getTarget() must not return null for any
                // config checked before a match.
                if (this.commonIdpConfigurationData.findByAttributeName.equals(config.getTarget().getName())) {
                    this.userLookUpTransformer = new AttributeTransformationConfigTranslator(Collections.singletonList(config))
                            .withAtlasUserAdapter(atlasUserAdapter)
                            .translate().values().iterator().next();
                    // The config is kept alongside its transformer so that
                    // getUserLookUpTransformationConfig reports the same source the transformer
                    // was built from.
                    userLookUpConfig = config;
                    break;
                }
            }

        }
    }

    public Integer getId() {
        return this.commonIdpConfigurationData.id;
    }

    public Integer getWeight() {
        return this.commonIdpConfigurationData.weight;
    }

    public String getName() {
        return this.commonIdpConfigurationData.name;
    }

    public String getDescription() {
        return this.commonIdpConfigurationData.description;
    }
    public AttributeTransformer getUserSyncLookupTransformer() {
        return userSyncLookupTransformer;
    }

    public String getUserSyncConnector() {
        return this.commonIdpConfigurationData.userSyncConnectorUID;
    }

    public boolean isEnableAdditionalAuthentication() {
        return this.commonIdpConfigurationData.enableAdditionalAuthentication;
    }

    public boolean isHidePasswordFieldForAdditionalAuthentication() {
        return this.commonIdpConfigurationData.hidePasswordFieldForAdditionalAuthentication;
    }

    public String getIdpId() {
        return this.commonIdpConfigurationData.idpId;
    }

    public boolean isUseUrlFromRequest() {
        return this.commonIdpConfigurationData.useUrlFromRequest;
    }

    public AttributeTransformer getUserLookUpTransformer() {
        return this.userLookUpTransformer;
    }

    public CommonIdpConfigurationData.UserUpdateMethod getUserUpdateMethod() {
        return this.commonIdpConfigurationData.userUpdateMethod;
    }

    public String getFindByAttributeName() {
        return this.commonIdpConfigurationData.findByAttributeName;
    }

    public boolean isEnableUserReactivation() {
        return commonIdpConfigurationData.enableUserReactivation;
    }

    public boolean isAllowChangingActiveStateOnConnectorUpdate() {
        return commonIdpConfigurationData.allowChangingActiveStateOnConnectorUpdate;
    }

    public ProtocolType getProtocolType() {
        return this.commonIdpConfigurationData.protocolType;
    }

    public IdPType getIdpType() {
        return this.commonIdpConfigurationData.idpType;
    }

    /**
     * Returns the config straight from the data object, unlike getUserLookUpTransformationConfig,
     * which returns the config picked in the constructor.
     */
    public AttributeTransformationConfig getUserSyncLookupTransformationConfig() {
        return this.commonIdpConfigurationData.userSyncLookupTransformation;
    }

    /**
     * Null when no attribute transformation targeted findByAttributeName, or when either value was
     * null at construction.
     */
    public AttributeTransformationConfig getUserLookUpTransformationConfig() {
        return this.userLookUpConfig;
    }

    public boolean shouldDisplayIdpButtonOnLoginPage() {
        return this.commonIdpConfigurationData.shouldDisplayIdpButtonOnLoginPage;
    }
    public String getIdpButtonText() {
        return this.commonIdpConfigurationData.idpButtonText;
    }
    public boolean shouldSendLoginHint() {
        return this.commonIdpConfigurationData.shouldSendLoginHint;
    }
    public String getLoginHintParameterName() {
        return this.commonIdpConfigurationData.loginHintParameterName;
    }
}
