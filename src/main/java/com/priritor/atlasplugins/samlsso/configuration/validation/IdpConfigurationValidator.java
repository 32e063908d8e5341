/*
 * Checks one IdP configuration and returns a tree of ValidationResult entries that a form can map
 * back to its fields. Each problem is stored under its field name as one of three things: an
 * error, a warning-only note (error passed as null), or a nested result with one entry per list
 * index. Errors make the tree fail ValidationResult.isValid, but warnings do not, so warnings
 * never block the configuration. Some checks read the enclosing ConfigurationData, passed as the
 * parent object. Injected helpers check certificates and look up group names, and because children
 * live in a map, a later add under the same key replaces an earlier one.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.FieldCombiner;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateCheckResult;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validates the IdP Configuration
 */
@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
public class IdpConfigurationValidator implements Validator<IdpConfiguration, ConfigurationData> {

    /**
     * Parses PEM certificates; only the isCertSet and isValid flags of its check result are used
     * here.
     */
    private final CertUtil certUtil;
    private final static Logger logger = LoggerFactory.getLogger(IdpConfigurationValidator.class);
    public final static String MSG_NO_NAME = "IdP name must be set";
    /**
     * Added as-is for each failing certificate entry, with nothing appended after the colon.
     */
    public final static String MSG_CERT_INVALID = "Certificate invalid: ";
    public final static String MSG_ENTITY_ID_REQUIRED = "EntityID/Issuer must be set";

    public final static String MSG_SSO_POST_URL_NOT_SET = "IdP POST URL is not set for SingleSignOn";
    public final static String MSG_SSO_POST_URL_WRONG = "IdP POST URL does not start with http(s) for SingleSignOn";

    public final static String MSG_SSO_REDIRECT_URL_NOT_SET = "IdP Redirect URL is not set for SingleSignOn";
    public final static String MSG_SSO_REDIRECT_URL_WRONG = "IdP Redirect URL does not start with http(s) for SingleSignOn";
    public final static String MSG_SSO_BINDING_WRONG = "Binding type for SingleSignOn not selected";

    public final static String MSG_SLO_POST_URL_NOT_SET = "IdP POST URL is not set for Single Logout";
    public final static String MSG_SLO_POST_URL_WRONG = "IdP POST URL does not start with http(s) for Single Logout";

    public final static String MSG_SLO_REDIRECT_URL_NOT_SET = "IdP Redirect URL is not set for Single Logout";
    public final static String MSG_SLO_REDIRECT_URL_WRONG = "IdP Redirect URL does not start with http(s) for Single Logout";
    public final static String MSG_SLO_BINDING_WRONG = "Binding type for SingleSignOn not selected for Single Logout";

    public static final String MSG_NOT_EMPTY = "This field must not be emtpy";

    /**
     * Used only to confirm that configured default groups exist.
     */
    private final DirectoryAdapter directoryAdapter;

    /**
     * CertUtil is imported as a service provided outside this plugin, while DirectoryAdapter is
     * wired as a local component.
     */
    @Autowired
    public IdpConfigurationValidator(@ComponentImport CertUtil certUtil, DirectoryAdapter directoryAdapter) {
        this.certUtil = certUtil;
        this.directoryAdapter = directoryAdapter;
    }

    @Override
    public ValidationResult validate(IdpConfiguration idpConfig, ConfigurationData configurationData) {

        // Root of the result tree; nested results are attached by reference, so entries added to
        // them after attaching still show up here.
        ValidationResult result = new ValidationResult();

        //sanity check
        if (idpConfig.id == null || idpConfig.id < 1) {
            // Null and zero are both rejected, for example id 0 fails and id 1 passes.
            result.add("id", "ID must be > 0", null);
        }

        if (idpConfig.weight == null || idpConfig.weight < 0) {
            // Zero is allowed; only a missing or negative weight is flagged.
            result.add("weight", "Weight must be => 0", null);
        }

        // Trimmed so a value of only spaces counts as missing.
        if (idpConfig.entityId == null || idpConfig.entityId.trim().isEmpty()) {
            result.add("entityId", MSG_ENTITY_ID_REQUIRED, null);
        }

        //validate SSO-Bindings
        {
            String postBindingURL = idpConfig.postBindingURL;
            String redirectBindingURL = idpConfig.redirectBindingURL;

            // Only the URL of the selected binding is checked; the URL of the other binding may
            // stay empty.
            switch (idpConfig.selectedLoginBinding) {
                case POST:
                    // For an empty string this adds NOT_SET, and then the startsWith test below
                    // also fails and replaces it under the same key, so WRONG is what remains;
                    // only null keeps NOT_SET.
                    if (postBindingURL == null || postBindingURL.isEmpty()) {
                        logger.debug(MSG_SSO_POST_URL_NOT_SET);
                        result.add("postBindingURL", MSG_SSO_POST_URL_NOT_SET, null);
                    }

                    if (postBindingURL != null && !postBindingURL.startsWith("http")) {
                        logger.debug(MSG_SSO_POST_URL_WRONG);
                        result.add("postBindingURL", MSG_SSO_POST_URL_WRONG, null);
                    }
                    break;

                case REDIRECT:
                    if (redirectBindingURL == null || redirectBindingURL.isEmpty()) {
                        logger.debug(MSG_SSO_REDIRECT_URL_NOT_SET);
                        result.add("redirectBindingURL", MSG_SSO_REDIRECT_URL_NOT_SET, null);
                    }

                    if (redirectBindingURL != null && !redirectBindingURL.startsWith("http")) {
                        logger.debug(MSG_SSO_REDIRECT_URL_WRONG);
                        result.add("redirectBindingURL", MSG_SSO_REDIRECT_URL_WRONG, null);
                    }
                    break;

                // Any other binding value is reported as a top-level error, not tied to a field.
                default:
                    logger.debug(MSG_SSO_BINDING_WRONG);
                    result.addMessage(MSG_SSO_BINDING_WRONG);
                    break;
            }
        }

        //Check if the signing certificate is included in metadata if we sign requests
        if (idpConfig.signRequests && !configurationData.includeSigningCertificateInMetadata) {
            String tooltipMessage = "The SAML metadata does not include the request signing certificate of the SAML Single Sign On addon. <br/>"
                    +"It may be necessary to enable <i>Include Signing Certificate in Metadadata</i> in the Service Provider-tab and reload the metadata on the Identity Provider.";
            result.add("signRequests", null, tooltipMessage);
        }

        //validate SLO-Bindings
        if (idpConfig.selectedLogoutBinding != IdpConfiguration.LogoutBinding.DISABLE) {
            String postBindingLogoutURL = idpConfig.postBindingLogoutURL;
            String redirectBindingLogoutURL = idpConfig.redirectBindingLogoutURL;

            switch (idpConfig.selectedLogoutBinding) {
                case POST:
                    // The same same-key replacement as for login applies: an empty URL ends up
                    // with the WRONG message.
                    if (postBindingLogoutURL == null || postBindingLogoutURL.isEmpty()) {
                        result.add("postBindingLogoutURL", MSG_SLO_POST_URL_NOT_SET, null);
                        logger.debug(MSG_SLO_POST_URL_NOT_SET);
                    }

                    if (postBindingLogoutURL != null && !postBindingLogoutURL.startsWith("http")) {
                        logger.debug(MSG_SLO_POST_URL_WRONG);
                        result.add("postBindingLogoutURL", MSG_SLO_POST_URL_WRONG, null);
                    }
                    break;

                case REDIRECT:
                    if (redirectBindingLogoutURL == null || redirectBindingLogoutURL.isEmpty()) {
                        result.add("redirectBindingLogoutURL", MSG_SLO_REDIRECT_URL_NOT_SET, null);
                        logger.debug(MSG_SLO_REDIRECT_URL_NOT_SET);
                    }

                    if (redirectBindingLogoutURL != null && !redirectBindingLogoutURL.startsWith("http")) {
                        logger.debug(MSG_SLO_REDIRECT_URL_WRONG);
                        result.add("redirectBindingLogoutURL", MSG_SLO_REDIRECT_URL_WRONG, null);
                    }
                    break;

                // Reached for any value other than POST or REDIRECT, since DISABLE is filtered out
                // above.
                default:
                    logger.debug(MSG_SLO_BINDING_WRONG);
                    result.addMessage(MSG_SLO_BINDING_WRONG);
                    break;
            }

            // Raised as a warning on the logout binding field, so the configuration still passes
            // isValid.
            if (configurationData.overrideLoggedOutUrlMethod == PluginConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
                String message = "Single Logout will not work until logout redirection is enabled in the Redirection tab.";
                result.add("selectedLogoutBinding", null, message);
            }
        }

        //validate IdP name
        if (idpConfig.name == null || idpConfig.name.trim().isEmpty()) {
            logger.debug(MSG_NO_NAME);
            result.add("name", MSG_NO_NAME, null);
        }

        //validate certificates
        {
            ValidationResult certResult = new ValidationResult();
            // Attached before it is filled; the per-certificate entries added below reach the
            // returned tree because the child is held by reference.
            result.add("certificates", certResult);

            if (idpConfig.certificates.isEmpty()) {
                // A warning, not an error, so an IdP with no certificates still passes isValid.
                certResult.addWarning("No certificate is configured for this IdP, SAMLResponses will not be validated!");
            }

            for (int i = 0; i < idpConfig.certificates.size(); i++) {

                String certPem = idpConfig.certificates.get(i);

                if (certPem == null || certPem.length() == 0) {
                    // Stored at the certificate's index, padding earlier slots with null, so a
                    // failure at index 2 yields a list of null, null and the error.
                    certResult.add(i, MSG_CERT_INVALID, null);
                }

                CertificateCheckResult certCheck = this.certUtil.check(certPem, null);

                // Only a check result that reports a certificate as present but invalid adds an
                // error.
                if (certCheck.isCertSet() && !certCheck.isValid()) {
                    certResult.add(i, MSG_CERT_INVALID, null);
                }
            }
        }

        //validate useridTransformations
        if (!idpConfig.useridMatchesNameId) {
            ValidationResult useridTransformationsResult = new ValidationResult();
            result.add("useridTransformations", useridTransformationsResult);

            // Each rule gets its own child result even when it is valid, keeping list indexes
            // aligned with the rules in the form.
            for (int i = 0; i < idpConfig.useridTransformations.size(); i++) {
                ValidationResult currentResult = new ValidationResult();
                useridTransformationsResult.add(i, currentResult);

                RegexAndReplacement current = idpConfig.useridTransformations.get(i);

                // The message reported by RegexAndReplacement itself is shown under the regex
                // field.
                if (!current.isRegexValid()) {
                    currentResult.add("regex", new ValidationResult(current.getMessage(), null));
                }

                if (!current.isReplacementPresent()) {
                    currentResult.add("replacement", new ValidationResult("Replacement must not be empty", null));
                }
            }
        }

        try {
            // testString signals a malformed attribute template by throwing ParseException, whose
            // message is shown under the field.
            FieldCombiner.testString(idpConfig.fullnameAttribute);
        } catch (ParseException e) {
            result.add("fullnameAttribute", e.getMessage(), null);
        }

        try {
            FieldCombiner.testString(idpConfig.emailAttribute);
        } catch (ParseException e) {
            result.add("emailAttribute", e.getMessage(), null);
        }

        // Not trimmed, unlike the name check, so a value of spaces passes.
        if (idpConfig.relayStateParameterName == null || idpConfig.relayStateParameterName.isEmpty() ) {
            result.add("relayStateParameterName", MSG_NOT_EMPTY, null);
        }


        // All user-update settings below, including default groups and organizations, are checked
        // only when user update is enabled; otherwise none of their keys appear in the result.
        if (idpConfig.enableUserUpdate) {
            {
                ValidationResult groupTransformationsResult = new ValidationResult();
                result.add("groupTransformations", groupTransformationsResult);

                // Same per-index structure as the user id rules.
                for (int i = 0; i < idpConfig.groupTransformations.size(); i++) {
                    ValidationResult currentResult = new ValidationResult();
                    groupTransformationsResult.add(i, currentResult);

                    RegexAndReplacement current = idpConfig.groupTransformations.get(i);

                    if (!current.isRegexValid()) {
                        currentResult.add("regex", new ValidationResult(current.getMessage(), null));
                    }

                    if (!current.isReplacementPresent()) {
                        currentResult.add("replacement", new ValidationResult("Replacement must not be empty", null));
                    }
                }

                // Warning only: skipping untransformed groups while no rules exist means no group
                // gets assigned.
                if (idpConfig.groupTransformations.isEmpty() && idpConfig.skipUntransformedGroups) {
                    result.add("skipUntransformedGroups", null, "No groups will be assigned unless transformation rules are added.");
                }
            }

            {
                ValidationResult organizationTransformationsResult = new ValidationResult();
                result.add("organizationTransformations", organizationTransformationsResult);

                // Same per-index rule checks as for group transformations.
                for (int i = 0; i < idpConfig.organizationTransformations.size(); i++) {
                    ValidationResult currentResult = new ValidationResult();
                    organizationTransformationsResult.add(i, currentResult);

                    RegexAndReplacement current = idpConfig.organizationTransformations.get(i);

                    if (!current.isRegexValid()) {
                        currentResult.add("regex", new ValidationResult(current.getMessage(), null));
                    }

                    if (!current.isReplacementPresent()) {
                        currentResult.add("replacement", new ValidationResult("Replacement must not be empty", null));
                    }
                }

                // Warning only, the organization counterpart of the skipped-groups note above.
                if (idpConfig.organizationTransformations.isEmpty() && idpConfig.skipUntransformedOrganizations) {
                    result.add("skipUntransformedOrganizations", null, "No organizations will be assigned unless transformation rules are added.");
                }
            }

            {
                ValidationResult groupsForNewUsersResult = new ValidationResult();
                result.add("groupsForNewUsers", groupsForNewUsersResult);

                for (int i = 0; i < idpConfig.groupsForNewUsers.size(); i++) {
                    String groupForNewUsers = idpConfig.groupsForNewUsers.get(i);

                    // Names are trimmed before the lookup, so " admins " is checked as "admins";
                    // each missing group gets an error at its own index.
                    if (!this.directoryAdapter.groupExists(groupForNewUsers.trim())) {
                        groupsForNewUsersResult.add(i, "Group does not exist", null);
                    }
                }
            }

            {
                ValidationResult groupsForNewSdCustomersResult = new ValidationResult();
                result.add("groupsForNewSdCustomers", groupsForNewSdCustomersResult);

                for (int i = 0; i < idpConfig.groupsForNewSdCustomers.size(); i++) {
                    String groupForNewSdCustomers = idpConfig.groupsForNewSdCustomers.get(i);

                    // Same trimmed existence check for the groupsForNewSdCustomers list.
                    if (!this.directoryAdapter.groupExists(groupForNewSdCustomers.trim())) {
                        groupsForNewSdCustomersResult.add(i, "Group does not exist", null);
                    }
                }
            }

            {
                ValidationResult organizationResult = new ValidationResult();
                result.add("organizationsForNewSdCustomers", organizationResult);

                for (int i = 0; i < idpConfig.organizationsForNewSdCustomers.size(); i++) {
                    // Only null or blank entries are flagged; organization names are not looked up
                    // anywhere.
                    if (idpConfig.organizationsForNewSdCustomers.get(i) == null || idpConfig.organizationsForNewSdCustomers.get(i).trim().isEmpty()) {
                        organizationResult.add(i, "Organization must not be empty", null);
                    }
                }
            }
        }

        //validate authnContext
        if (idpConfig.authnContextClassRefs.stream().anyMatch(s -> s.trim().isEmpty())) {
            result.add("authnContextClassRefs", "Values must not be empty", null);
        }
        if (idpConfig.authnContextDeclRefs.stream().anyMatch(s -> s.trim().isEmpty())) {
            result.add("authnContextDeclRefs", "Values must not be empty", null);
        }

        // These two checks exclude each other and share one key: class refs and a comparison type
        // other than none must be set together, so one class ref with type none fails and no refs
        // with type none passes.
        if (!idpConfig.authnContextClassRefs.isEmpty() && idpConfig.authnContextComparisonType == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none) {
            result.add("authnContextComparisonType", "Must not be none if AuthnContextClassRefs are set", null);
        }

        if (idpConfig.authnContextClassRefs.isEmpty() && idpConfig.authnContextComparisonType != SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none) {
            result.add("authnContextComparisonType", "Must be none if no AuthnContextClassRefs are set", null);
        }

        if (idpConfig.useUrlFromRequest) {
            // Warning only, so the option can still be saved; the HTML markup is meant for
            // display.
            String message = "<p>Please use this at your own discretion!</p><p>Activating this option may have security implications. It might be necessary to configure the additional URLs in the IdP to make this work. You can find more information in our <a href=\"https://wiki.example/go/ssso/useUrlFromRequest\">documentation</a>.</p>";
            result.add("useUrlFromRequest", null, message);
        }

        // Callers decide validity with isValid on this result; warnings alone leave it true.
        return result;
    }

}
