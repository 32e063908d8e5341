package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.usersync.api.SyncSingleUserResult;

import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * The plugin's tracker: the SAML tracker plus what the plugin records about the user lookup, the user update and the
 * protocol used. Trackers that don't record these (e.g. the {@link LoggingAuthenticationTracker}) leave them out.
 */
public interface AuthenticationTracker extends SAMLAuthenticationTracker {

    /** A tracker that stores nothing and only logs. */
    static AuthenticationTracker createDummy() {
        return LoggingAuthenticationTracker.INSTANCE;
    }

    default void setUserLookupTransformerResult(AttributeTransformationResult userLookupTransformerResult) {
    }

    @Nullable
    default AttributeTransformationResult getUserLookupTransformerResult() {
        return null;
    }

    default void setConnectorLookupTransformerResult(AttributeTransformationResult connectorLookupTransformerResult) {
    }

    @Nullable
    default AttributeTransformationResult getConnectorLookupTransformerResult() {
        return null;
    }

    default void setAttributeTransformerResults(@Nullable Map<String, AttributeTransformationResult> transformerResults) {
    }

    @Nullable
    default Map<String, AttributeTransformationResult> getAttributeTransformerResults() {
        return null;
    }

    default void setUpdateFromConnectorResult(SyncSingleUserResult connectorResult) {
    }

    @Nullable
    default SyncSingleUserResult getUpdateFromConnectorResult() {
        return null;
    }

    default void setUpdateFromSAMLResult(AtlasUserResult result) {
    }

    @Nullable
    default AtlasUserResult getUpdateFromSAMLResult() {
        return null;
    }

    default void setProtocolType(@Nullable ProtocolType type) {
    }

    /** @return the name of the protocol type, see {@link ProtocolType#stringFromType(ProtocolType)} */
    @Nullable
    default String getProtocolType() {
        return null;
    }

    /** @return the id of the OIDC/OAuth 2 IdP the login ran with */
    @Nullable
    default String getClientId() {
        return null;
    }

    /** @return the OIDC ID token the login ended with */
    @Nullable
    default String getIdToken() {
        return null;
    }
}
