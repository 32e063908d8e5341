/*
 * Decides whether the plugin counts as licensed, using up to two license sources that plugin
 * properties switch on once, at construction: the Atlassian license held by the plugin license
 * manager, and a signed own license string kept in global plugin settings. checkLicense chooses
 * the path from the two flags. With neither flag on, the plugin is always licensed. With Atlassian
 * licensing on, a failed or evaluation Atlassian check can fall back to the own license. Otherwise
 * only the own license is checked. Each verdict is returned as a LicenseCheckResult with a message
 * and an evaluation flag.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.priritor.license.License;
import com.priritor.license.LicenseFactory;
import com.priritor.samlwrapper.api.PluginProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseChecker {
	public static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

	private final PluginLicenseManager pluginLicenseManager;
	private final PluginSettings pluginSettings;
	/**
	 * True only when the licensingEnabled property equals "true" in any letter case; it is fixed
	 * for the object's lifetime.
	 */
	private final boolean atlassianLicense;
	private final boolean ownLicense;
	/**
	 * The host identifier is read once; checkOwnLicense accepts an own license only if it is valid
	 * for this identifier.
	 */
	private final String serverId;

	public LicenseChecker(PluginLicenseManager pluginLicenseManager, LicenseHandler licenseHandler,
			PluginSettingsFactory pluginSettingsFactory) {
		logger.debug("Constructing LicenseChecker");
		serverId = licenseHandler.getServerId();
		logger.debug("Server ID is ==> " + licenseHandler.getServerId());
		this.pluginLicenseManager = pluginLicenseManager;
		// The global settings are where checkLicense looks up the own license string, under the
		// SETTINGS_BASE prefix plus "licenseString".
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		String licenseProp = PluginProperties.get("licensingEnabled"); // is true when using UPM plugin
		String ownLicenseProp = PluginProperties.get("ownLicensing"); // must be 'true' for own licensing to be enabled
		// A missing property or any value other than "true" leaves the flag false.
		if (licenseProp != null && licenseProp.equalsIgnoreCase("true")) {
			atlassianLicense = true;
			logger.info("Atlassian licensing is enabled.");
		} else {
			atlassianLicense = false;
			logger.info("Atlassian licensing is disabled.");
		}
		if (ownLicenseProp != null && ownLicenseProp.equalsIgnoreCase("true")) {
			ownLicense = true;
			logger.info("Resolution licensing is enabled.");
		} else {
			ownLicense = false;
			logger.info("Resolution licensing is disabled.");
		}

	}

	public boolean isOwnLicense() {
		return ownLicense;
	}

	public boolean isAtlassianLicense() {
		return atlassianLicense;
	}

	public String getServerId() {
		return serverId;
	}

	/**
	 * An evaluation license counts as licensed but is flagged, so checkLicense can still prefer a
	 * valid own license.
	 */
	private LicenseCheckResult checkAtlassianLicense() {
		// If the Option is empty, then the license is missing. This can happen if the add on is unlicensed
		if (pluginLicenseManager.getLicense().isDefined()) {
			PluginLicense license = pluginLicenseManager.getLicense().get();
			// A license error reported by the license manager takes precedence over the evaluation
			// and standard cases, and its enum name goes into the message.
			if (license.getError().isDefined()) {
				return new LicenseCheckResult(false, "Atlassian license error: " + license.getError().get().name());
			} else if (license.isEvaluation()) {
				return new LicenseCheckResult(true, "Atlassian evaluation license found", true);
			} else {
				// standard case
				return new LicenseCheckResult(true, "Valid Atlassian license found");
			}

		} else {

			return new LicenseCheckResult(false, "License error: no Atlassian license installed");
		}
	}

	/**
	 * The checks run in a fixed order: signature, samlsso feature, expiry, then host. The first
	 * failure is returned. A null or empty string fails at once, before any parsing.
	 */
	public LicenseCheckResult checkOwnLicense(String licenseString) {
		if (licenseString != null && !licenseString.isEmpty()) {
			License license = LicenseFactory.loadLicenseFromString(licenseString);
			if (!license.isSignatureValid()) {
				return new LicenseCheckResult(false, "License error: License signature is invalid");
			}
			if (!license.isFeatureLicensed("samlsso")) {
				return new LicenseCheckResult(false, "License error: License does not contain the samlsso feature");
			}
			if (!license.isBeforeValidUntil()) {
				return new LicenseCheckResult(false, "License error: License is expired.");
			}
			// check own license generated for this host Id
			if (!license.isValidForHost(serverId)) {
				return new LicenseCheckResult(false, "License error: Host id " + serverId + " does not match license");
			}

		} else {

			return new LicenseCheckResult(false, "License error: no Resolution license installed");

		}
		// This line is reached only after all four checks have passed.
		return new LicenseCheckResult(true, "Resolution license for Server ID " + serverId + " is valid");
	}

	public LicenseCheckResult checkLicense() {

		if (!ownLicense && !atlassianLicense) {
			// license checks are disabled
			return new LicenseCheckResult(true, "License is not enforced");
		}
		if (atlassianLicense) {
			// check with UPM
			LicenseCheckResult atlassianResult = checkAtlassianLicense();
			// When own licensing is also on, the own result replaces a failed Atlassian result,
			// even if it fails too, so the own-license message is the one reported.
			if (atlassianResult.isLicensed() == false) {
				if (ownLicense) {
					String licenseString = (String) pluginSettings.get(Defaults.SETTINGS_BASE + "licenseString");
					LicenseCheckResult ownResult = checkOwnLicense(licenseString);
					return ownResult;
				} else {
					return atlassianResult;
				}
			} else {
				// Example: both flags are on, the Atlassian license is an evaluation, and the own
				// license has expired. The evaluation result is returned with licensed true, so an
				// active trial alone is enough.
				if (atlassianResult.isEvaluation() && ownLicense) {
					// active trial license, also check own licensing
					String licenseString = (String) pluginSettings.get(Defaults.SETTINGS_BASE + "licenseString");
					LicenseCheckResult ownResult = checkOwnLicense(licenseString);
					if (ownResult.isLicensed()) {
						return ownResult;
					} else {
						return atlassianResult;
					}
				} else {
					// standard case
					return atlassianResult;
				}
			}
		} else {
			// atlassian != true, then own licensing is == true;
			String licenseString = (String) pluginSettings.get(Defaults.SETTINGS_BASE + "licenseString");
			return checkOwnLicense(licenseString);
		}

	}

	/**
	 * Holds one verdict. The fields are set only in the constructor and have no setters. As a
	 * non-static inner class, each result is tied to a LicenseChecker instance.
	 */
	public class LicenseCheckResult {
		private boolean licensed;
		private String message;
		private boolean evaluation;

		public LicenseCheckResult(boolean licensed, String message) {
			// The two-argument form always marks the result as not an evaluation.
			this(licensed, message, false);
		}

		public LicenseCheckResult(boolean licensed, String message, boolean evaluation) {
			this.licensed = licensed;
			this.message = message;
			this.evaluation = evaluation;
		}

		public boolean isLicensed() {
			return licensed;
		}

		public String getMessage() {
			return message;
		}

		public boolean isEvaluation() {
			return evaluation;
		}
	}

}
