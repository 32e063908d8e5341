package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Validates the configuration of one OpenID Connect IdP: the OAuth 2 settings plus issuer, JWKS URL and scope openid.
 */
@Component
public class OidcIdpConfigurationValidator implements Validator<OidcIdpConfigurationData, ConfigurationData> {

    private final OAuth2IdpConfigurationValidator oAuth2IdpConfigurationValidator;

    @Inject
    public OidcIdpConfigurationValidator(OAuth2IdpConfigurationValidator oAuth2IdpConfigurationValidator) {
        this.oAuth2IdpConfigurationValidator = oAuth2IdpConfigurationValidator;
    }

    @Override
    public ValidationResult validate(OidcIdpConfigurationData idpConfig, ConfigurationData configurationData) {
        ValidationResult result = oAuth2IdpConfigurationValidator.validate(idpConfig, configurationData);
        if (OAuth2IdpConfigurationValidator.isBlank(idpConfig.issuer)) {
            result.add("issuer", OAuth2IdpConfigurationValidator.MSG_NOT_EMPTY, null);
        }
        OAuth2IdpConfigurationValidator.checkUrl(result, "jwksUri", idpConfig.jwksUri);
        if (!idpConfig.scopes.contains("openid")) {
            result.add("scopes", "The scope openid is required", null);
        }
        return result;
    }
}
