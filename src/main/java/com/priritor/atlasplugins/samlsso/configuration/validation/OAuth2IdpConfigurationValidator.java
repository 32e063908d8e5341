package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;

import org.springframework.stereotype.Component;

/**
 * Validates the configuration of one OAuth 2 IdP. The OIDC validator builds on it.
 */
@Component
public class OAuth2IdpConfigurationValidator implements Validator<OAuth2IdpConfigurationData, ConfigurationData> {

    public static final String MSG_NOT_EMPTY = "This field must not be empty";

    @Override
    public ValidationResult validate(OAuth2IdpConfigurationData idpConfig, ConfigurationData configurationData) {
        ValidationResult result = ValidationResult.create();

        SamlIdpConfigurationValidator.checkCommonFields(result, idpConfig, "IdP ID must be set");
        if (isBlank(idpConfig.clientId)) {
            result.add("clientId", MSG_NOT_EMPTY, null);
        }
        if (isBlank(idpConfig.clientSecret)) {
            result.add("clientSecret", MSG_NOT_EMPTY, null);
        }
        checkUrl(result, "authorizationEndpoint", idpConfig.authorizationEndpoint);
        checkUrl(result, "tokenEndpoint", idpConfig.tokenEndpoint);
        ValidationResult userInfoResult = ValidationResult.create();
        result.add("userInfoEndpoints", userInfoResult);
        for (int i = 0; i < idpConfig.userInfoEndpoints.size(); i++) {
            String url = idpConfig.userInfoEndpoints.get(i);
            if (isBlank(url) || !url.startsWith("http")) {
                userInfoResult.add(i, "URL must start with http(s)", null);
            }
        }
        if (idpConfig.enableSingleLogout) {
            checkUrl(result, "endSessionEndpoint", idpConfig.endSessionEndpoint);
            if (configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
                result.add("enableSingleLogout", null, "Single Logout will not work until logout redirection is enabled in the Redirection tab.");
            }
        }
        return result;
    }

    static void checkUrl(ValidationResult result, String field, String url) {
        if (isBlank(url)) {
            result.add(field, MSG_NOT_EMPTY, null);
        } else if (!url.startsWith("http")) {
            result.add(field, "URL does not start with http(s)", null);
        }
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
