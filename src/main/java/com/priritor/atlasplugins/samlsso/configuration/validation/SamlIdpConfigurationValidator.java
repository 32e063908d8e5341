package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertificateCheckResult;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Validates the configuration of one SAML IdP.
 */
@Component
public class SamlIdpConfigurationValidator implements Validator<SamlIdpConfigurationData, ConfigurationData> {

    public static final String MSG_NOT_EMPTY = "This field must not be empty";
    public static final String MSG_CERT_INVALID = "Certificate invalid: ";

    private final CertUtil certUtil;

    @Inject
    public SamlIdpConfigurationValidator(SAMLWrapper samlWrapper) {
        this.certUtil = samlWrapper.getCertUtil();
    }

    /** The checks every IdP's configuration gets, whatever its protocol. */
    static void checkCommonFields(ValidationResult result, CommonIdpConfigurationData idpConfig, String idpIdMessage) {
        if (idpConfig.id == null || idpConfig.id < 1) {
            result.add("id", "ID must be > 0", null);
        }
        if (idpConfig.weight == null || idpConfig.weight < 0) {
            result.add("weight", "Weight must be => 0", null);
        }
        if (isBlank(idpConfig.idpId)) {
            result.add("idpId", idpIdMessage, null);
        }
        if (isBlank(idpConfig.name)) {
            result.add("name", "IdP name must be set", null);
        }
    }

    @Override
    public ValidationResult validate(SamlIdpConfigurationData idpConfig, ConfigurationData configurationData) {
        ValidationResult result = ValidationResult.create();

        checkCommonFields(result, idpConfig, "EntityID/Issuer must be set");
        if (isBlank(idpConfig.relayStateParameterName)) {
            result.add("relayStateParameterName", MSG_NOT_EMPTY, null);
        }

        if (idpConfig.selectedLoginBinding == SAMLWrapper.Binding.REDIRECT) {
            checkUrl(result, "redirectBindingURL", idpConfig.redirectBindingURL, "IdP Redirect URL", "SingleSignOn");
        } else {
            checkUrl(result, "postBindingURL", idpConfig.postBindingURL, "IdP POST URL", "SingleSignOn");
        }

        if (idpConfig.selectedLogoutBinding == SamlIdpConfigurationData.LogoutBinding.POST) {
            checkUrl(result, "postBindingLogoutURL", idpConfig.postBindingLogoutURL, "IdP POST URL", "Single Logout");
        } else if (idpConfig.selectedLogoutBinding == SamlIdpConfigurationData.LogoutBinding.REDIRECT) {
            checkUrl(result, "redirectBindingLogoutURL", idpConfig.redirectBindingLogoutURL, "IdP Redirect URL", "Single Logout");
        }
        if (idpConfig.selectedLogoutBinding != SamlIdpConfigurationData.LogoutBinding.DISABLE
                && configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
            result.add("selectedLogoutBinding", null, "Single Logout will not work until logout redirection is enabled in the Redirection tab.");
        }

        if (idpConfig.signRequests && !configurationData.includeSigningCertificateInMetadata) {
            result.add("signRequests", null, "The SAML metadata does not include the request signing certificate. "
                    + "It may be necessary to enable Include Signing Certificate in Metadata and reload the metadata on the Identity Provider.");
        }

        ValidationResult certResult = ValidationResult.create();
        result.add("certificates", certResult);
        if (idpConfig.certificates.isEmpty()) {
            certResult.addWarning("No certificate is configured for this IdP, SAMLResponses will not be validated!");
        }
        for (int i = 0; i < idpConfig.certificates.size(); i++) {
            CertificateCheckResult certCheck = certUtil.check(idpConfig.certificates.get(i), null);
            if (!certCheck.isCertSet() || !certCheck.isValid()) {
                certResult.add(i, MSG_CERT_INVALID + certCheck.getMessage(), null);
            }
        }

        if (idpConfig.authnContextClassRefs.stream().anyMatch(s -> s == null || s.trim().isEmpty())) {
            result.add("authnContextClassRefs", "Values must not be empty", null);
        }
        if (idpConfig.authnContextDeclRefs.stream().anyMatch(s -> s == null || s.trim().isEmpty())) {
            result.add("authnContextDeclRefs", "Values must not be empty", null);
        }
        boolean noComparison = idpConfig.authnContextComparisonType == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none;
        if (!idpConfig.authnContextClassRefs.isEmpty() && noComparison) {
            result.add("authnContextComparisonType", "Must not be none if AuthnContextClassRefs are set", null);
        }
        if (idpConfig.authnContextClassRefs.isEmpty() && !noComparison) {
            result.add("authnContextComparisonType", "Must be none if no AuthnContextClassRefs are set", null);
        }

        if (idpConfig.useUrlFromRequest) {
            result.add("useUrlFromRequest", null, "Please use this at your own discretion! Activating this option may have security implications. "
                    + "It might be necessary to configure the additional URLs in the IdP to make this work.");
        }
        return result;
    }

    private static void checkUrl(ValidationResult result, String field, String url, String name, String purpose) {
        if (isBlank(url)) {
            result.add(field, name + " is not set for " + purpose, null);
        } else if (!url.startsWith("http")) {
            result.add(field, name + " does not start with http(s) for " + purpose, null);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
