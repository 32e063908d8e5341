/*
 * Builds a read-only snapshot of the plugin's key, version, license details and host application,
 * filled once by the three-argument constructor and exposed through annotated getters for XML or
 * JSON output. Field access is switched off, so only getters marked as elements are serialized,
 * and unknown properties are skipped when reading JSON back.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SSOPluginInfo {

	private String pluginKey;
	private String version;
	private String hostApplication;
	private String hostApplicationVersion;
	private String licenseType;
	private String licenseSize;
	private String maintenanceExpires;

	public SSOPluginInfo() {
		// for JAXB
	}

	public SSOPluginInfo(final ApplicationProperties applicationProperties, final PluginLicenseManager licenseManager, final PluginAccessor pluginAccessor) {
		pluginKey = licenseManager.getPluginKey();

		// A missing license sets all three license fields to NONE. A present license with no
		// edition gets UNLIMITED, and one with no expiry date gets NEVER, which keeps unlicensed
		// distinct from unlimited.
		if (licenseManager.getLicense().isDefined()) {
			final PluginLicense license = licenseManager.getLicense().get();
			licenseType = license.getLicenseType().toString();
			if (license.getEdition().isDefined()) {
			    licenseSize = license.getEdition().get().toString();
			} else {
			    licenseSize = "UNLIMITED";
			}
			if (license.getMaintenanceExpiryDate().isDefined()) {
			    maintenanceExpires = license.getMaintenanceExpiryDate().get().toString();
			} else {
			    maintenanceExpires = "NEVER";
			}
		} else {
			licenseType = "NONE";
			licenseSize = "NONE";
			maintenanceExpires = "NONE";
		}

		// The plugin is looked up by the key read at the top, so that assignment must stay before
		// this lookup.
		final Plugin plugin = pluginAccessor.getPlugin(this.pluginKey);
		final PluginInformation pluginInfo = plugin.getPluginInformation();
		this.version = pluginInfo.getVersion();

		this.hostApplication = applicationProperties.getDisplayName();
		this.hostApplicationVersion = applicationProperties.getVersion();
	}

	@XmlElement
	public String getPluginKey() {
		return pluginKey;
	}

	/**
	 * The element name comes from the getter, so the version field is published as pluginVersion.
	 */
	@XmlElement
	public String getPluginVersion() {
		return version;
	}

	@XmlElement
	public String getHostApplication() {
		return hostApplication;
	}

	@XmlElement
	public String getHostApplicationVersion() {
		return hostApplicationVersion;
	}

	@XmlElement
	public String getLicenseType() {
		return licenseType;
	}

	@XmlElement
	public String getLicenseSize() {
		return licenseSize;
	}

	@XmlElement
	public String getMaintenanceExpires() {
		return maintenanceExpires;
	}

}
