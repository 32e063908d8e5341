package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2IdpConfigurationData extends CommonIdpConfigurationData {

    public String clientId;
    public String clientSecret;
    public String authorizationEndpoint;
    public String tokenEndpoint;
    public List<String> userInfoEndpoints = new ArrayList<>();
    public List<String> scopes = new ArrayList<>();
    public boolean enableSingleLogout = false;
    public String endSessionEndpoint;

    public OAuth2IdpConfigurationData() {
        super();
        protocolType = ProtocolType.OAU2;
        attributeTransformations = new ArrayList<>();
    }

    public OAuth2IdpConfigurationData(OAuth2IdpConfigurationData other) {
        super(other);
        clientId = other.clientId;
        clientSecret = other.clientSecret;
        authorizationEndpoint = other.authorizationEndpoint;
        tokenEndpoint = other.tokenEndpoint;
        userInfoEndpoints = new ArrayList<>(other.userInfoEndpoints);
        scopes = new ArrayList<>(other.scopes);
        enableSingleLogout = other.enableSingleLogout;
        endSessionEndpoint = other.endSessionEndpoint;
    }
}
