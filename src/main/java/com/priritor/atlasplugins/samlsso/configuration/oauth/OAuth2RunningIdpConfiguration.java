package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Holds and provides the configuration of an OAuth 2 IdP when it is running.
 */
public class OAuth2RunningIdpConfiguration extends CommonRunningIdpConfiguration {

    private final OAuth2IdpConfigurationData oAuth2IdpConfigurationData;

    public OAuth2RunningIdpConfiguration(OAuth2IdpConfigurationData oAuth2IdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        super(oAuth2IdpConfigurationData, atlasUserAdapter);
        this.oAuth2IdpConfigurationData = oAuth2IdpConfigurationData;
    }

    public String getClientId() {
        return oAuth2IdpConfigurationData.clientId;
    }

    public String getClientSecret() {
        return oAuth2IdpConfigurationData.clientSecret;
    }

    public String getAuthorizationEndpoint() {
        return oAuth2IdpConfigurationData.authorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return oAuth2IdpConfigurationData.tokenEndpoint;
    }

    public List<String> getUserInfoEndpoints() {
        return oAuth2IdpConfigurationData.userInfoEndpoints;
    }

    public List<String> getScopes() {
        return oAuth2IdpConfigurationData.scopes;
    }

    public boolean isSingleLoutoutEnabled() {
        return oAuth2IdpConfigurationData.enableSingleLogout;
    }

    public String getEndSessionEndpoint() {
        return oAuth2IdpConfigurationData.endSessionEndpoint;
    }
}
