/*
 * Checks an SSO configuration and each of its identity provider entries, collecting readable error
 * strings instead of throwing. The configuration-level validate runs the per-IdP validate on every
 * entry. It then adds cross-entry checks: an issuer is required once several IdPs exist, and email
 * domains must be unique across entries. A clock skew check follows, and everything is returned as
 * one flat list. An empty list means nothing was flagged.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.samlprocessor.FieldCombiner;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationValidator {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationValidator.class);
	
	public static final String MSG_IDP_REQUIRED = "At least one Identity provider must be configured";

	public static final String MSG_URL_WRONG = "IdP URL does not start with http";

	public static final String MSG_NO_NAME = "IdP name must be set";

	/**
	 * Both certificate messages end with a colon and space because the certificate's readable form
	 * from CertificateCheck is appended directly after them.
	 */
	public static final String MSG_CERT_INVALID = "Certificate invalid: ";
	public static final String MSG_2ND_CERT_INVALID = "Second Certificate invalid: ";
	
	public static final String MSG_ISSUER_REQUIRED = "Issuer must be set if more than one IdP is configured";
	
	public static final String MSG_GROUP_FOR_ENABLEMENT_REQUIRED = "A user group must be specified if Enable user for Service Desk login is active";

	public List<String> validate(ConfigurationData configurationData) {
		List<String> validationMessages = new ArrayList<>();
		if (configurationData.idpConfigurations == null || configurationData.idpConfigurations.isEmpty()) {
			logger.debug(MSG_IDP_REQUIRED);
			validationMessages.add(MSG_IDP_REQUIRED);
		} else {
			int idpCount = configurationData.idpConfigurations.size();
			Set<String> emailDomains = new HashSet<>();
			for (IdpConfiguration idpConfig : configurationData.idpConfigurations) {
				List<String> idpValidationResult = validate(idpConfig);
				// The issuer requirement applies only when two or more IdPs are configured; a
				// single IdP may leave the issuer null, empty or whitespace.
				if (idpCount > 1) {
					if (idpConfig.getIssuer() == null || idpConfig.getIssuer().trim().isEmpty()) {
						idpValidationResult.add(MSG_ISSUER_REQUIRED);
					}
				}
				// Each per-IdP message is prefixed with the IdP name, or with "new IdP" when the
				// name is null or blank, e.g. "Main: IdP URL does not start with http".
				for (String idpMessage : idpValidationResult) {
					String idpName = idpConfig.getName();
					if (idpName == null || idpName.trim().isEmpty()) {
						idpName = "new IdP";
					}
					validationMessages.add(idpName + ": " + idpMessage);
				}
				// The first IdP listing a domain claims it; any later IdP listing the same exact
				// string gets a not-unique message under its own name, so with A and B both
				// listing d1 only B is reported.
				for (String emailDomain : idpConfig.getEmailDomainsList()) {
					String idpName = idpConfig.getName();
					if (emailDomains.contains(emailDomain)) {
						validationMessages.add(idpName + ": E-Mail-Domain '" + emailDomain + "' is not unique.");
					} else {
						emailDomains.add(emailDomain);
					}
				}
			}
		}
		// Only a negative skew adds a message; a skew of zero passes this check.
		if (configurationData.clockSkew < 0) {
			validationMessages.add("Clock skew must be > 0");
		}
		return validationMessages;
	}

	
	public List<String> validate(IdpConfiguration idpConfig) {
		List<String> validationMessages = new ArrayList<>();
		if (idpConfig.getUrl() == null || !idpConfig.getUrl().startsWith("http")) {
			logger.debug(MSG_URL_WRONG);
			validationMessages.add(MSG_URL_WRONG);
		}
		if (idpConfig.getName() == null || idpConfig.getName().trim().isEmpty()) {
			logger.debug(MSG_NO_NAME);
			validationMessages.add(MSG_NO_NAME);
		}
		CertificateCheck certCheck = new CertificateCheck(idpConfig.getCertificate());
		if (certCheck.isCertSet() && !certCheck.isValid()) {
			validationMessages.add(MSG_CERT_INVALID + certCheck.getReadable());
		}
		CertificateCheck secondCertCheck = new CertificateCheck(idpConfig.getSecondCertificate());
		if (secondCertCheck.isCertSet() && !secondCertCheck.isValid()) {
			validationMessages.add(MSG_2ND_CERT_INVALID + secondCertCheck.getReadable());
		}
		try {
			FieldCombiner.testString(idpConfig.getFullnameAttribute());
		} catch (ParseException e) {
			// This message embeds the id rather than the name, so an entry whose id was never set
			// reads "IdP null full name: ..." before the name prefix is added by the caller.
			validationMessages.add("IdP " + idpConfig.getId() +" full name: " + e.getMessage());
		}
		try {
			FieldCombiner.testString(idpConfig.getEmailAttribute());
		} catch (ParseException e) {
			validationMessages.add("IdP " + idpConfig.getId() +" email: " + e.getMessage());
		}
		return validationMessages;
	}
	

}
