/*
 * Overwrites secrets in place with a fixed placeholder: the private key PEM and the client secret
 * of every OIDC or OAuth2 IdP.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationDataSanitizer {

    public void sanitize(ConfigurationData configurationData) {

        configurationData.privateKeyPEM = "<<SENSITIVE DATA REMOVED>>";

        // OIDC entries are also cast to OAuth2IdpConfigurationData, so an entry that is not of
        // that type throws ClassCastException.
        configurationData.idpConfigurations
                .stream()
                .filter(cfg -> cfg.protocolType == ProtocolType.OIDC || cfg.protocolType == ProtocolType.OAU2)
                .forEach(cfg -> ((OAuth2IdpConfigurationData) cfg).clientSecret = "<<SENSITIVE DATA REMOVED>>");

    }

}
