package com.priritor.atlasplugins.samlsso.configuration.oidc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcIdpConfigurationData extends OAuth2IdpConfigurationData {

    public String issuer;
    public String jwksUri;

    public OidcIdpConfigurationData() {
        super();
        protocolType = ProtocolType.OIDC;
        scopes = new ArrayList<>(List.of("openid", "profile", "email"));
    }

    public OidcIdpConfigurationData(OidcIdpConfigurationData other) {
        super(other);
        issuer = other.issuer;
        jwksUri = other.jwksUri;
    }
}
