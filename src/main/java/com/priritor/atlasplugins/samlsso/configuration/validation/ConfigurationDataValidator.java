/*
 * Checks a complete single-sign-on ConfigurationData object and builds one nested
 * ValidationResult. Fields are keyed by name and list entries by index, and errors and advisory
 * notes sit side by side. The validate method first runs global checks on portals, certificates,
 * intervals, templates and metadata. It then passes each IdP entry to the SAML, OIDC or OAuth2
 * validator injected for its protocol and adds uniqueness checks across entries. The IdP ids
 * collected in that loop are read later by the email-domain and request-header selection checks,
 * so that loop must stay ahead of them.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.LogoutRedirectRecommendedWarningService;
import com.priritor.atlasplugins.samlsso.Platform7Util;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataIntoConfigurationMerger;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertificateCheckResult;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.validate.api.TopLevelValidator;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;
import de.priritor.reconfigure.cronexpressionrest.CronExpressionValidator;

import jakarta.inject.Inject;
import jakarta.mail.internet.InternetAddress;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a service under its own class type, so other
 * plugin code can look up this validator.
 */
@Component
@ExportAsService(ConfigurationDataValidator.class)
public class ConfigurationDataValidator implements TopLevelValidator<ConfigurationData> {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationDataValidator.class);
    /**
     * Result key for the blocked redirect strings list, used at each of the three places that
     * report on that field.
     */
    private static final String REDIRECT_CHECKER_BLOCKED_STRINGS = "redirectCheckerBlockedStrings";
    /**
     * Taken from the SAML wrapper in the constructor and used for both the signing
     * certificate/private key pair and the optional common metadata certificate.
     */
    private final CertUtil certUtil;
    /**
     * Per-IdP validators receive the whole ConfigurationData as context as well as the single IdP
     * entry.
     */
    private final Validator<SamlIdpConfigurationData, ConfigurationData> samlIdpConfigurationValidator;
    private final Validator<OidcIdpConfigurationData, ConfigurationData> oidcIdpConfigurationValidator;
    /**
     * Its result is attached under the metadataInformation key before the organization and contact
     * checks further down.
     */
    private final Validator<MetadataInformation, Void> metadataInformationValidator;
    private final LogoutRedirectRecommendedWarningService logoutRedirectRecommendedWarningService;
    private final AtlasCompatApiFactory atlasCompatApiFactory;
    private final CronExpressionValidator cronExpressionValidator;
    /**
     * Consulted only to decide whether the SameSite cookie option can take effect on this
     * platform.
     */
    private final Platform7Util platform7Util;
    /**
     * Shared message for the four page templates, which are all required to contain non-blank
     * text.
     */
    private static final String TEMPLATE_MUST_NOT_BE_EMPTY = "Template must not be empty";
    private static final String EMAIL_DOMAIN = "emailDomain";
    private static final String IDP_ID = "idpId";
    private final Validator<OAuth2IdpConfigurationData, ConfigurationData> oAuth2IdpConfigurationDataConfigurationDataValidator;

    /**
     * Dependencies arrive through constructor injection. The SAML wrapper itself is not kept, only
     * the certificate helper it provides.
     */
    @Inject
    public ConfigurationDataValidator(
            Validator<SamlIdpConfigurationData, ConfigurationData> samlIdpConfigurationValidator,
            Validator<MetadataInformation, Void> metadataInformationValidator,
            LogoutRedirectRecommendedWarningService logoutRedirectRecommendedWarningService,
            Validator<OidcIdpConfigurationData, ConfigurationData> oidcIdpConfigurationValidator,
            SAMLWrapper samlWrapper,
            AtlasCompatApiFactory atlasCompatApiFactory,
            Validator<OAuth2IdpConfigurationData, ConfigurationData> oAuth2IdpConfigurationDataConfigurationDataValidator,
            CronExpressionValidator cronExpressionValidator,
            Platform7Util platform7Util) {
        this.samlIdpConfigurationValidator = samlIdpConfigurationValidator;
        this.metadataInformationValidator = metadataInformationValidator;
        // Only the certificate utility is needed from the wrapper, so it is extracted once here.
        certUtil = samlWrapper.getCertUtil();
        this.logoutRedirectRecommendedWarningService = logoutRedirectRecommendedWarningService;
        this.oidcIdpConfigurationValidator = oidcIdpConfigurationValidator;
        this.oAuth2IdpConfigurationDataConfigurationDataValidator =
                oAuth2IdpConfigurationDataConfigurationDataValidator;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.cronExpressionValidator = cronExpressionValidator;
        this.platform7Util = platform7Util;
    }

    @Override
    public ValidationResult validate(ConfigurationData configurationData) {

        // Root result. Every check below adds to it either directly or through nested results, and
        // it is returned at the end.
        ValidationResult result = ValidationResult.create();

        // Portal ids are only looked up when the list has entries, which avoids calling the
        // Service Desk API when no portal redirect is configured.
        if (!configurationData.serviceDeskPortalsToRedirect.isEmpty()) {
            // Starts empty, so if the Service Desk API is unavailable or returns null, every
            // numeric entry is reported as a portal that does not exist.
            Collection<Integer> currentPortalIds = Collections.emptySet();
            JiraServiceDeskApi jiraServiceDeskApi =
                    atlasCompatApiFactory.getJiraServiceDeskApi().orElse(null);
            if (jiraServiceDeskApi != null) {
                Map<Integer, String> portals = jiraServiceDeskApi.getPortalIdsAndNames();
                if (portals != null) {
                    currentPortalIds = portals.keySet();
                }
            }
            ValidationResult portalsResult = ValidationResult.create();
            // Each entry is checked by position. For example, "12" with no portal 12 gets the
            // "does not exist" notice, and "abc" throws NumberFormatException and is reported as
            // not numeric.
            for (int i = 0; i < configurationData.serviceDeskPortalsToRedirect.size(); i++) {
                String value = configurationData.serviceDeskPortalsToRedirect.get(i);
                if (value != null && !value.isEmpty()) {
                    try {
                        // parseInt also throws for values outside the int range, such as
                        // "99999999999", so those land in the not-numeric branch rather than the
                        // lookup.
                        Integer valueAsInt = Integer.parseInt(value);
                        if (!currentPortalIds.contains(valueAsInt)) {
                            // The null second argument and the text in the third slot make this a
                            // notice rather than an error, unlike the two-argument entries below.
                            portalsResult.add(i, null, "Portal " + value + " does not exist.");
                        }
                    } catch (NumberFormatException e) {
                        portalsResult.add(i, value + " is not numeric.");
                    }
                } else {
                    portalsResult.add(i, "Value must not be empty.");
                }
            }
            result.add("serviceDeskPortalsToRedirect", portalsResult);
        }

        // Enabling the SameSite flag is not rejected. It only gets a note when the platform
        // reports that updating cookies is restricted.
        if (configurationData.setSameSiteAttributeOnSessionCookie && platform7Util.isUpdatingCookiesRestricted()) {
            result.add("setSameSiteAttributeOnSessionCookie", null, "This setting has no effect.");
        }

        // Only negative values are reported, so zero passes this check.
        if (configurationData.clockSkew < 0) {
            result.add("clockSkew", "Clock skew must be > 0", null);
        }

        // Certificate and private key are checked together, because the result reports both
        // whether a key is present and whether the pair is valid.
        CertificateCheckResult checkResult =
                certUtil.check(configurationData.certificatePEM, configurationData.privateKeyPEM);
        // Both of the checks below can fire for the same input, for example an empty key with an
        // unparseable certificate.
        if (!checkResult.hasPrivateKey()) {
            result.add("privateKeyPEM", "The private key must not be empty", null);
        }
        if (!checkResult.isValid()) {
            result.add("certificatePEM", "Certificate/Private key is not valid: " + checkResult.getMessage(), null);
        }

        // Trimming makes whitespace-only values count as empty here and in the other trim-based
        // checks below.
        if (configurationData.entityId == null || configurationData.entityId.trim().isEmpty()) {
            result.add("entityId", "Entity Id must not be empty", null);
        }
        if (configurationData.defaultRedirectUrl == null
                || configurationData.defaultRedirectUrl.trim().isEmpty()) {
            result.add("defaultRedirectUrl", "Default Redirect URL must be set, reset to default if unsure.", null);
        }
        // The cron expression is only parsed when cron-based cleanup is switched on, so an invalid
        // expression is accepted while the option is off.
        if (configurationData.useTrackerCleanupCronExpression
                && !cronExpressionValidator.isValid(configurationData.trackerCleanupCronExpression)) {
            result.add("trackerCleanupCronExpression", "Cron expression is not valid", null);
        }

        // The interval and storage hours checks run whatever the cron setting is.
        if (configurationData.trackerCleanupIntervalInMinutes <= 0) {
            result.add("trackerCleanupIntervalInMinutes", "Interval must be > 0", null);
        }
        if (configurationData.trackerStorageHours <= 0) {
            result.add("trackerStorageHours", "Storage hours must be > 0", null);
        }
        // Negative storage hours are an error, zero only gets a warning that stored response ids
        // will be removed at the next cleanup, and positive values pass.
        if (configurationData.responseIdStorageIntervalInHours < 0) {
            result.add("responseIdStorageIntervalInHours", "Storage hours must be >= 0", null);
        }
        if (configurationData.responseIdStorageIntervalInHours == 0) {
            result.add(
                    "responseIdStorageIntervalInHours",
                    null,
                    "Response Ids will be deleted on next cleanup!");
        }
        // Requires a reload interval of at least one minute.
        if (configurationData.reloadMetadataIntervalInMinutes < 1) {
            result.add("reloadMetadataIntervalInMinutes", "Interval must be > 0", null);
        }

        // Delegates the metadata block to its own validator. The validator takes no context
        // object, hence the null second argument.
        result.add(
                "metadataInformation",
                metadataInformationValidator.validate(configurationData.metadataInformation, null));
        checkStringArrayForEmptyStrings(
                configurationData.commonMetadataIdpsToSkip, result, "commonMetadataIdpsToSkip", "IdP to skip");

        // A blank expression is an error. Otherwise the expression is built into a script just to
        // see whether that succeeds, and the created script is discarded.
        if (configurationData.idpNameFromMetadataExpression == null
                || configurationData.idpNameFromMetadataExpression.trim().isEmpty()) {
            result.add("idpNameFromMetadataExpression", "IdP name expression must be set", null);
        } else {
            try {
                MetadataIntoConfigurationMerger.createGenerateNameForIdpScript(
                        configurationData.idpNameFromMetadataExpression);
            } catch (Exception e) {
                // Any exception from building the script is caught, and its message is shown to
                // the user as the field error.
                result.add("idpNameFromMetadataExpression", e.getMessage());
            }
        }

        if (configurationData.errorPageTemplate == null
                || configurationData.errorPageTemplate.trim().isEmpty()) {
            result.add("errorPageTemplate", TEMPLATE_MUST_NOT_BE_EMPTY, null);
        }
        if (configurationData.loggedOutPageTemplate == null
                || configurationData.loggedOutPageTemplate.trim().isEmpty()) {
            result.add("loggedOutPageTemplate", TEMPLATE_MUST_NOT_BE_EMPTY, null);
        }
        if (configurationData.idpSelectionPageTemplate == null
                || configurationData.idpSelectionPageTemplate.trim().isEmpty()) {
            result.add("idpSelectionPageTemplate", TEMPLATE_MUST_NOT_BE_EMPTY, null);
        }
        if (configurationData.idpByEmailPageTemplate == null
                || configurationData.idpByEmailPageTemplate.trim().isEmpty()) {
            result.add("idpByEmailPageTemplate", TEMPLATE_MUST_NOT_BE_EMPTY, null);
        }
        // Zero is allowed for both JWKS cache settings; only negative values are rejected.
        if (configurationData.oidcJwksCacheSize < 0) {
            result.add("oidcJwksCacheSize", "Cache size must be greater or equal than zero.");
        }
        if (configurationData.oidcJwksCacheExpiresInMinutes < 0) {
            result.add("oidcJwksCacheExpiresInMinutes", "Cache validity must be greater or equal than zero.");
        }
        // The common metadata certificate is optional. When present it is checked alone, with no
        // private key.
        if (configurationData.commonMetadataCertificate != null
                && !configurationData.commonMetadataCertificate.isEmpty()) {
            CertificateCheckResult commonCertCheckResult =
                    certUtil.check(configurationData.commonMetadataCertificate, null);
            if (!commonCertCheckResult.isValid()) {
                result.add(
                        "commonMetadataCertificate",
                        "Certificate is not valid: " + commonCertCheckResult.getMessage());
            }
        }
        // A common metadata URL without a certificate is allowed but gets a notice, since the
        // fetched metadata then cannot be checked against a certificate.
        if (configurationData.commonMetadataUrl != null
                && !configurationData.commonMetadataUrl.isEmpty()
                && (configurationData.commonMetadataCertificate == null
                        || configurationData.commonMetadataCertificate.isEmpty())) {
            result.add(
                    "commonMetadataCertificate",
                    null,
                    "If no certificate is set, the common metadata cannot be validated.");
        }
        // Turning this flag on never fails validation; it only attaches a fixed notice explaining
        // the reduced checking.
        if (configurationData.acceptHolderOfKeyLikeBearer) {
            result.add(
                    "acceptHolderOfKeyLikeBearer",
                    null,
                    "Be aware that the SubjectConfirmation is handled as if it was bearer. No validation is performed for the cryptographic data contained in the SubjectConfirmation.");
        }

        // Collects the id of each IdP accepted by the loop below. The email-domain and
        // request-header checks later use it to resolve references, so it is declared outside the
        // branch and stays empty when no IdPs exist.
        Set<Integer> existingIdpIds = new HashSet<>();
        if (configurationData.idpConfigurations != null && !configurationData.idpConfigurations.isEmpty()) {
            ValidationResult idpsValidationResult = ValidationResult.create();
            // The nested result is attached before it is filled; entries added to it later still
            // appear under idpConfigurations.
            result.add("idpConfigurations", idpsValidationResult);

            // Each map goes from a field value to the list indexes that use it. After filtering,
            // only values shared by two or more IdPs remain.
            Map<String, Set<Integer>> names = new HashMap<>();
            Map<String, Set<Integer>> entityIDsOrIdpIds = new HashMap<>();
            Map<Integer, Set<Integer>> weights = new HashMap<>();
            Map<String, Set<Integer>> clientIds = new HashMap<>();

            // First pass: records every IdP's name, idpId and weight, and the client id for OAuth2
            // entries, before any entry is judged, so that every duplicate is known up front.
            for (int idpindex = 0; idpindex < configurationData.idpConfigurations.size(); idpindex++) {
                CommonIdpConfigurationData currentIdpConfig = configurationData.idpConfigurations.get(idpindex);
                createOrUpdateMapEntry(names, idpindex, currentIdpConfig.name);
                createOrUpdateMapEntry(entityIDsOrIdpIds, idpindex, currentIdpConfig.idpId);
                createOrUpdateMapEntry(weights, idpindex, currentIdpConfig.weight);
                if (currentIdpConfig instanceof OAuth2IdpConfigurationData) {
                    String currentClientId = ((OAuth2IdpConfigurationData) currentIdpConfig).clientId;
                    createOrUpdateMapEntry(clientIds, idpindex, currentClientId);
                }
            }

            // keep only values that occur more than once
            names = names.entrySet().stream()
                    .filter(es -> es.getValue().size() > 1)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            entityIDsOrIdpIds = entityIDsOrIdpIds.entrySet().stream()
                    .filter(es -> es.getValue().size() > 1)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            weights = weights.entrySet().stream()
                    .filter(es -> es.getValue().size() > 1)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            clientIds = clientIds.entrySet().stream()
                    .filter(es -> es.getValue().size() > 1)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Second pass: validates each IdP with its protocol validator and then adds uniqueness
            // errors to that IdP's own nested result.
            for (int idpindex = 0; idpindex < configurationData.idpConfigurations.size(); idpindex++) {
                CommonIdpConfigurationData currentIdpConfig = configurationData.idpConfigurations.get(idpindex);
                ValidationResult currentIdpValidationResult;
                // Dispatch uses the protocolType field, and the cast assumes the object's class
                // matches that type.
                if (currentIdpConfig.protocolType == ProtocolType.SAML) {
                    currentIdpValidationResult = this.samlIdpConfigurationValidator.validate(
                            (SamlIdpConfigurationData) currentIdpConfig, configurationData);
                } else if (currentIdpConfig.protocolType == ProtocolType.OIDC) {
                    currentIdpValidationResult = this.oidcIdpConfigurationValidator.validate(
                            (OidcIdpConfigurationData) currentIdpConfig, configurationData);
                } else if (currentIdpConfig.protocolType == ProtocolType.OAU2) {
                    currentIdpValidationResult = this.oAuth2IdpConfigurationDataConfigurationDataValidator.validate(
                            (OAuth2IdpConfigurationData) currentIdpConfig, configurationData);
                } else {
                    // An entry with an unknown protocol type is only logged. It gets no result,
                    // and its id is not added to existingIdpIds, so selection rules pointing to it
                    // are reported as non-existent.
                    logger.error("Encountered a config type which does not exist {}", currentIdpConfig.getClass());
                    continue;
                }

                // The per-IdP result is attached first, so the uniqueness errors added to it below
                // are included.
                idpsValidationResult.add(idpindex, currentIdpValidationResult);

                if (currentIdpConfig instanceof OAuth2IdpConfigurationData) {
                    String currentClientId = ((OAuth2IdpConfigurationData) currentIdpConfig).clientId;
                    // The containsKey check covers indexes whose value was filtered out as unique;
                    // only indexes in a duplicate group get the error.
                    if (clientIds.containsKey(currentClientId)
                            && clientIds.get(currentClientId).contains(idpindex)) {
                        currentIdpValidationResult.add("clientId", "Client ID must be unique", null);
                    }
                }
                // Name, idpId and weight use the same lookup against the filtered maps built in
                // the first pass.
                if (names.containsKey(currentIdpConfig.name)
                        && names.get(currentIdpConfig.name).contains(idpindex)) {
                    currentIdpValidationResult.add("name", "Name must be unique", null);
                }
                if (entityIDsOrIdpIds.containsKey(currentIdpConfig.idpId)
                        && entityIDsOrIdpIds.get(currentIdpConfig.idpId).contains(idpindex)) {
                    currentIdpValidationResult.add(
                            "idpId",
                            "The EntityId/IdpId must be unique. You may see this message because you tried to import the same metadata twice!",
                            null);
                }
                if (weights.containsKey(currentIdpConfig.weight)
                        && weights.get(currentIdpConfig.weight).contains(idpindex)) {
                    currentIdpValidationResult.add("weight", "Weight must be unique", null);
                }
                // Unlike the other uniqueness checks, the first IdP with a given id is accepted
                // and only later repeats are flagged, because the set is filled while iterating.
                if (existingIdpIds.contains(currentIdpConfig.id)) {
                    currentIdpValidationResult.add("id", "ID must be unique", null);
                } else {
                    existingIdpIds.add(currentIdpConfig.id);
                }
            }
        } else {
            // With no IdPs configured, the empty list only gets a notice, but SSO redirection and
            // Service Desk redirection become errors because they would have nowhere to send
            // users.
            result.add("idpConfigurations", null, "At least one Identity provider should be configured");
            if (configurationData.redirectToSso) {
                result.add("overrideLoginUrl", "Redirection cannot be enabled without at least one IdP", null);
            }
            if (configurationData.redirectServiceDeskPortals
                    != ConfigurationData.RedirectServiceDeskPortals.NONE) {
                result.add(
                        "redirectServiceDeskPortals",
                        "Service Desk Redirection cannot be enabled without at least one IdP",
                        null);
            }
        }

        // Email domain rules are only checked when IdP selection is by email. Under any other
        // method these entries are not inspected at all.
        if (configurationData.idpSelectionMethod == RunningConfiguration.IdpSelectionMethod.EMAIL) {
            ValidationResult emailDomainsForIdpSelectionResult = ValidationResult.create();
            result.add("emailDomainsForIdpSelection", emailDomainsForIdpSelectionResult);
            for (int i = 0; i < configurationData.emailDomainsForIdpSelection.size(); i++) {
                EmailDomainIdpId emailDomainIdpId = configurationData.emailDomainsForIdpSelection.get(i);
                ValidationResult emailDomainResult = ValidationResult.create();
                emailDomainsForIdpSelectionResult.add(i, emailDomainResult);
                // An empty regex is only a notice, and the pattern checks are skipped for it.
                if (emailDomainIdpId.emailDomain == null || emailDomainIdpId.emailDomain.equals("")) {
                    emailDomainResult.add("emailDomain", null, "Empty email domain regex");
                } else {
                    try {
                        // The domain must contain at least one dot with text on both sides and
                        // must not end in a dot. "ab" or "example." fail here, while
                        // "example\.com" and "example.com" pass.
                        Pattern pattern = Pattern.compile("^.+\\..+[^\\.]$");
                        Matcher matcher = pattern.matcher(emailDomainIdpId.emailDomain);
                        if (matcher.find()) {
                            // Splitting on literal dots and checking every part except the last
                            // for a trailing backslash finds unescaped dots. "example.com" gives
                            // ["example","com"] and one warning, and "a.b.c" gives two.
                            String[] emailDomainArray = emailDomainIdpId.emailDomain.split("\\.");
                            for (int j = 0; j < emailDomainArray.length - 1; j++) {
                                if (!emailDomainArray[j].endsWith("\\")) {
                                    emailDomainResult.add(
                                            EMAIL_DOMAIN,
                                            null,
                                            "The backslash is necessary before dot to treat it as a dot and not as a wildcard character.");
                                }
                            }
                        } else {
                            emailDomainResult.add(
                                    EMAIL_DOMAIN,
                                    "The Email Domain is invalid, please read the instructions above",
                                    null);
                        }
                        // Runs after the shape check whatever its outcome, so a malformed regex
                        // still gets its syntax error reported.
                        Pattern.compile(emailDomainIdpId.emailDomain);
                    } catch (PatternSyntaxException e) {
                        emailDomainResult.add(EMAIL_DOMAIN, e.getMessage(), null);
                    }
                }
                // A value of -1 is exempt from the id lookup and is handled by the next check. Any
                // other id must belong to an IdP that was accepted in the loop above.
                if (emailDomainIdpId.idpId != -1 && !existingIdpIds.contains(emailDomainIdpId.idpId)) {
                    emailDomainResult.add(IDP_ID, "Entry references non-existent or deleted IdP ID", null);
                }
                // -1 is the entry that maps to the No SSO choice, which is only allowed when
                // nossoEnabled is set.
                if (emailDomainIdpId.idpId == -1 && !configurationData.nossoEnabled) {
                    emailDomainResult.add(IDP_ID, "No SSO is not enabled", null);
                }
            }
        }

        // Request header rules are checked under every IdP selection method, unlike the email
        // domain rules.
        ValidationResult requestHeadersForIdpSelectionResult = ValidationResult.create();
        result.add("requestHeadersForIdpSelection", requestHeadersForIdpSelectionResult);
        for (int i = 0; i < configurationData.requestHeadersForIdpSelection.size(); i++) {
            HeaderValueIdpId requestHeaderIdpId = configurationData.requestHeadersForIdpSelection.get(i);
            ValidationResult requestHeaderResult = ValidationResult.create();
            requestHeadersForIdpSelectionResult.add(i, requestHeaderResult);
            if (requestHeaderIdpId.name == null || requestHeaderIdpId.name.equals("")) {
                requestHeaderResult.add("name", "Empty request header name", null);
            } else if (requestHeaderIdpId.value != null && !requestHeaderIdpId.value.equals("")) {
                try {
                    Pattern.compile(requestHeaderIdpId.value);
                } catch (PatternSyntaxException e) {
                    requestHeaderResult.add("value", e.getMessage(), null);
                }
            }
            // The same id reference rules as for email domains apply: -1 requires No SSO to be
            // enabled, and other ids must match an accepted IdP.
            if (requestHeaderIdpId.idpId != -1 && !existingIdpIds.contains(requestHeaderIdpId.idpId)) {
                requestHeaderResult.add(IDP_ID, "Entry references non-existent or deleted IdP ID", null);
            }
            if (requestHeaderIdpId.idpId == -1 && !configurationData.nossoEnabled) {
                requestHeaderResult.add(IDP_ID, "No SSO is not enabled", null);
            }
        }

        ValidationResult nonSsoDestinationsResult = ValidationResult.create();
        result.add("nonSsoDestinations", nonSsoDestinationsResult);
        // Non-SSO destinations are only checked for blank text and are not compiled as patterns.
        for (int i = 0; i < configurationData.nonSsoDestinations.size(); i++) {
            String current = configurationData.nonSsoDestinations.get(i);
            if (current == null || current.trim().isEmpty()) {
                nonSsoDestinationsResult.add(i, "URL must not be empty", null);
            }
        }

        ValidationResult enforceSsoDestinationsResult = ValidationResult.create();
        result.add("enforceSsoDestinations", enforceSsoDestinationsResult);
        // Enforced SSO destinations are compiled as regular expressions. A blank entry skips
        // compilation through continue, so it gets only the empty message.
        for (int i = 0; i < configurationData.enforceSsoDestinations.size(); i++) {
            String current = configurationData.enforceSsoDestinations.get(i);
            if (current == null || current.trim().isEmpty()) {
                enforceSsoDestinationsResult.add(i, "must not be empty", null);
                continue;
            }
            try {
                Pattern.compile(current);
            } catch (Exception e) {
                enforceSsoDestinationsResult.add(i, e.getMessage(), null);
            }
        }

        // User agent entries are only checked for blank text.
        ValidationResult userAgentsResult = ValidationResult.create();
        result.add("nonSsoUserAgents", userAgentsResult);
        for (int i = 0; i < configurationData.nonSsoUserAgents.size(); i++) {
            String current = configurationData.nonSsoUserAgents.get(i);
            if (current == null || current.trim().isEmpty()) {
                userAgentsResult.add(i, "User Agent must not be empty", null);
            }
        }

        ValidationResult allowedNotificationEmailAddressesResult = ValidationResult.create();
        result.add("allowedNotificationEmailAddresses", allowedNotificationEmailAddressesResult);
        for (int i = 0; i < configurationData.allowedNotificationEmailAddresses.size(); i++) {
            String current = configurationData.allowedNotificationEmailAddresses.get(i);
            if (current == null || current.trim().isEmpty()) {
                allowedNotificationEmailAddressesResult.add(i, "Email Address must not be empty", null);
                continue;
            }
            // Parsing in the constructor and then calling validate covers both syntax and address
            // rules. Any exception from either is reported with the same generic message.
            try {
                InternetAddress internetAddress = new InternetAddress(current);
                internetAddress.validate();
            } catch (Exception e) {
                allowedNotificationEmailAddressesResult.add(i, "This is no valid email address", null);
            }
        }

        // Organization and contact checks are gathered in a fresh nested result keyed as
        // metadataInformation, separate from the delegated validator's result added earlier.
        ValidationResult metadataInformation = ValidationResult.create();
        result.add("metadataInformation", metadataInformation);
        ValidationResult organization = ValidationResult.create();
        metadataInformation.add("organization", organization);
        // Each localized organization list needs every entry to have both a value and a language.
        checkLocalizedInputList(
                configurationData.getMetadataInformation().getOrganization().getNames(),
                organization,
                "names",
                "Organization name");
        checkLocalizedInputList(
                configurationData.getMetadataInformation().getOrganization().getDisplayNames(),
                organization,
                "displayNames",
                "Organization display name");
        checkLocalizedInputList(
                configurationData.getMetadataInformation().getOrganization().getUrls(),
                organization,
                "urls",
                "Organization URL");
        ValidationResult contacts = ValidationResult.create();
        metadataInformation.add("contacts", contacts);
        // Each contact gets its own nested result keyed by position. First name, last name and
        // company are required, and each email address and phone number must be non-empty.
        for (int i = 0; i < configurationData.metadataInformation.getContacts().size(); i++) {
            Contact contact = configurationData.metadataInformation.getContacts().get(i);
            ValidationResult currentContact = ValidationResult.create();
            contacts.add(i, currentContact);
            if (contact.getFirstname() == null || contact.getFirstname().isEmpty()) {
                currentContact.add("firstname", "First name must not be empty", null);
            }
            if (contact.getLastname() == null || contact.getLastname().isEmpty()) {
                currentContact.add("lastname", "Last name must not be empty", null);
            }
            if (contact.getCompany() == null || contact.getCompany().isEmpty()) {
                currentContact.add("company", "Company must not be empty", null);
            }
            checkStringArrayForEmptyStrings(
                    contact.getEmailAddresses(), currentContact, "emailAddresses", "Email address");
            checkStringArrayForEmptyStrings(
                    contact.getTelephoneNumbers(), currentContact, "telephoneNumbers", "Phone number");
        }
        // Turning off remote directory fetching is allowed but always produces this notice.
        if (!configurationData.fetchFromRemoteDirectory) {
            result.add(
                    "fetchFromRemoteDirectory",
                    null,
                    "Users newly created or modified in remote directories could not be able to login if this is disabled");
        }
        // Both redirect conditions below use the same message. Service Desk redirection and SSO
        // redirection each conflict with having no logout redirection.
        if (configurationData.redirectServiceDeskPortals != ConfigurationData.RedirectServiceDeskPortals.NONE
                && configurationData.overrideLoggedOutUrlMethod
                        == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
            result.add(
                    "overrideLoggedOutUrlMethod",
                    null,
                    "Logout redirection should be set to 'Redirect all users after logout' or 'Redirect only SSO users after logout'. Otherwise users will be logged in again immediately after logging out.");
        }

        if (configurationData.redirectToSso
                && configurationData.overrideLoggedOutUrlMethod
                        == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
            result.add(
                    "overrideLoggedOutUrlMethod",
                    null,
                    "Logout redirection should be set to 'Redirect all users after logout' or 'Redirect only SSO users after logout'. Otherwise users will be logged in again immediately after logging out.");
        }

        // The two checks below only apply when the warning service reports a warning, SSO
        // redirection is on and the first IdP is chosen automatically. They differ only in which
        // logout method triggers them.
        if (logoutRedirectRecommendedWarningService.isWarning()
                && configurationData.redirectToSso
                && configurationData.idpSelectionMethod == RunningConfiguration.IdpSelectionMethod.FIRST
                && configurationData.overrideLoggedOutUrlMethod
                        == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
            result.add(
                    "overrideLoggedOutUrlMethod",
                    null,
                    "Users will be redirected to the IdP immediately after logout. If they have an active session on the IdP they will be logged in back to this application without further notice. If you don't want that please select another Logout Redirection option.");
        }

        if (logoutRedirectRecommendedWarningService.isWarning()
                && configurationData.redirectToSso
                && configurationData.idpSelectionMethod == RunningConfiguration.IdpSelectionMethod.FIRST
                && configurationData.overrideLoggedOutUrlMethod
                        == RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY) {
            result.add(
                    "overrideLoggedOutUrlMethod",
                    null,
                    "Users logging in with username and password (nosso) will be redirected to the IdP immediately after logout. If they have an active session on the IdP they will be logged in back to this application without further notice. If you don't want that please select another Logout Redirection option.");
        }

        // Logs the result as built so far. The blocked-strings and hidden login form checks below
        // come after this point, so they are not in the logged text.
        if (logger.isDebugEnabled()) {
            logger.debug(result.toString());
        }
        // An empty or missing list is allowed but gets a notice. A non-empty list is checked entry
        // by entry.
        if (CollectionUtil.isNullOrEmpty(configurationData.redirectCheckerBlockedStrings)) {
            result.add(
                    REDIRECT_CHECKER_BLOCKED_STRINGS,
                    null,
                    "You have removed all of the defaults which may lower the security of your system.");
        } else {
            ValidationResult redirectCheckerBlockedStringsResult = ValidationResult.create();
            for (int i = 0; i < configurationData.redirectCheckerBlockedStrings.size(); i++) {
                String tmp = configurationData.redirectCheckerBlockedStrings.get(i);
                if (tmp == null || tmp.isEmpty()) {
                    redirectCheckerBlockedStringsResult.add(i, "You must either enter something or delete this entry");
                }
            }
            // Empty entries take priority. Only when all entries are non-empty is the list
            // compared with the defaults.
            if (!redirectCheckerBlockedStringsResult.isValid()) {
                result.add(REDIRECT_CHECKER_BLOCKED_STRINGS, redirectCheckerBlockedStringsResult);
            } else if (!new HashSet<>(configurationData.redirectCheckerBlockedStrings)
                    .containsAll(Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS)) {
                result.add(
                        REDIRECT_CHECKER_BLOCKED_STRINGS,
                        null,
                        "You have removed some of the defaults which may lower the security of your system.");
            }
        }

        // Hiding the login form requires at least one IdP to show its button. With an empty IdP
        // list, noneMatch is true, so hiding the form is rejected.
        if (configurationData.hideLoginForm
                && configurationData.idpConfigurations.stream().noneMatch(idp -> idp.shouldDisplayIdpButtonOnLoginPage)) {
            result.add(
                    "hideLoginForm",
                    "You cannot hide the login form when you do not display at least one idp button - otherwise you would not see anything for login!");
        }

        return result;
    }

    /**
     * Groups list indexes by field value. The first occurrence creates a mutable single-element
     * set, and later ones add to it, so {A=[0]} becomes {A=[0,2]} when index 2 also has A.
     */
    private <T> void createOrUpdateMapEntry(Map<T, Set<Integer>> map, int idpindex, T key) {
        if (map.containsKey(key)) {
            Set<Integer> tmp = map.get(key);
            tmp.add(idpindex);
            map.put(key, tmp);
        } else {
            map.put(key, new HashSet<>(Collections.singletonList(idpindex)));
        }
    }

    /**
     * The nested result is always attached under fieldName, even for an empty list. Each element
     * then gets its own result at its index.
     */
    private void checkLocalizedInputList(
            List<StringWithLang> list, ValidationResult parent, String fieldName, String fieldDisplayName) {
        ValidationResult validationResult = ValidationResult.create();
        parent.add(fieldName, validationResult);
        for (int i = 0; i < list.size(); i++) {
            StringWithLang stringWithLang = list.get(i);
            ValidationResult currentInput = ValidationResult.create();
            validationResult.add(i, currentInput);

            if (stringWithLang.getValue() == null
                    || stringWithLang.getValue().isEmpty()) {
                currentInput.add("value", fieldDisplayName + " must not be empty", null);
            }
            if (stringWithLang.getLang() == null
                    || stringWithLang.getLang().isEmpty()) {
                currentInput.add("lang", "Language must not be empty", null);
            }
        }
    }

    /**
     * Only null or zero-length strings are reported. Unlike the trim-based checks in validate, a
     * string of spaces passes here.
     */
    private void checkStringArrayForEmptyStrings(
            List<String> list, ValidationResult parent, String fieldName, String fieldDisplayName) {
        ValidationResult validationResult = ValidationResult.create();
        parent.add(fieldName, validationResult);
        for (int i = 0; i < list.size(); i++) {
            String string = list.get(i);
            if (string == null || string.isEmpty()) {
                validationResult.add(i, fieldDisplayName + " must not be empty", null);
            }
        }
    }
}
