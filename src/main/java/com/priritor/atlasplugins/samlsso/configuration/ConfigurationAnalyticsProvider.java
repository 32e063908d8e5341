package com.priritor.atlasplugins.samlsso.configuration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The anonymous usage data of the running configuration: how IdPs are selected and, per IdP, its protocol, how users
 * are updated and, for SAML, the bindings. Nothing without the administrator's consent (level 0).
 */
@Component
public class ConfigurationAnalyticsProvider implements AnalyticsProvider {

    private final RunningConfiguration runningConfiguration;

    @Inject
    public ConfigurationAnalyticsProvider(@Qualifier("pluginConfiguration") RunningConfiguration runningConfiguration) {
        this.runningConfiguration = runningConfiguration;
    }

    @Override
    public Map<String, Object> createAnalyticsData(int consentLevel) {
        Map<String, Object> data = new HashMap<>();
        if (consentLevel <= 0) {
            return data;
        }
        ConfigurationData configurationData = runningConfiguration.getConfigurationData();
        List<Map<String, Object>> idps = new ArrayList<>();
        for (CommonIdpConfigurationData idp : configurationData.idpConfigurations) {
            Map<String, Object> idpData = new HashMap<>();
            idpData.put(KEY_IDP_TYPE, idp.protocolType == ProtocolType.OIDC ? IDP_TYPE_OIDC
                    : idp.protocolType == ProtocolType.SAML ? IDP_TYPE_SAML : String.valueOf(idp.protocolType));
            idpData.put(KEY_USER_UPDATE_METHOD, String.valueOf(idp.userUpdateMethod));
            if (idp instanceof SamlIdpConfigurationData) {
                SamlIdpConfigurationData samlIdp = (SamlIdpConfigurationData) idp;
                idpData.put(KEY_LOGIN_BINDING, String.valueOf(samlIdp.selectedLoginBinding));
                idpData.put(KEY_LOGOUT_BINDING, String.valueOf(samlIdp.selectedLogoutBinding));
            }
            idps.add(idpData);
        }
        data.put(KEY_IDPS, idps);
        data.put(KEY_IDP_SELECTION_METHOD, String.valueOf(configurationData.idpSelectionMethod));
        return data;
    }
}
