package com.priritor.atlasplugins.samlsso.configuration.oidc;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import jakarta.annotation.Nullable;

/**
 * Holds and provides the configuration of an OpenID Connect IdP when it is running.
 */
public class OidcRunningIdpConfiguration extends OAuth2RunningIdpConfiguration {

    public OidcRunningIdpConfiguration(OidcIdpConfigurationData oidcIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter,
            ConfigurationData configurationData) {
        super(oidcIdpConfigurationData, atlasUserAdapter);
    }
}
