package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import jakarta.annotation.Nullable;

/**
 * Holds and provides the configuration of an OAuth 2 IdP when it is running.
 */
public class OAuth2RunningIdpConfiguration extends CommonRunningIdpConfiguration {

    private final OAuth2IdpConfigurationData oAuth2IdpConfigurationData;

    public OAuth2RunningIdpConfiguration(OAuth2IdpConfigurationData oAuth2IdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        super(oAuth2IdpConfigurationData, atlasUserAdapter);
        this.oAuth2IdpConfigurationData = oAuth2IdpConfigurationData;
    }

    public boolean isSingleLoutoutEnabled() {
        return oAuth2IdpConfigurationData.enableSingleLogout;
    }

    public String getEndSessionEndpoint() {
        return oAuth2IdpConfigurationData.endSessionEndpoint;
    }
}
