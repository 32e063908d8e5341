/*
 * Provides the Bitbucket variant of RunningConfiguration, registered as the bean
 * "pluginConfiguration". Its constructor only gathers host services through @BitbucketImport, plus
 * plugin beans, and hands all twelve to the superclass constructor. Its only Bitbucket-specific
 * behaviour is reporting HostProduct.BITBUCKET.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.usersync.api.UserSyncService;

import jakarta.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@BitbucketComponent("pluginConfiguration")
public class BitbucketPluginConfiguration extends RunningConfiguration {

	/**
	 * Two parameters are chosen by bean name, "licenseChecker" and "configurationDefaultSetter".
	 * The latter is BitbucketConfigurationDefaultSetter, so the defaults come from that class.
	 */
	@Inject
	public BitbucketPluginConfiguration(@BitbucketImport PluginSettingsFactory pluginSettingsFactory,
			@Qualifier("licenseChecker") LicenseChecker licenseChecker, ConfigurationDataValidator configurationValidator,
			@Qualifier("configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter,
			JsonConfigurationLoader jsonConfigurationLoader, SAMLWrapper samlWrapper, @BitbucketImport ApplicationProperties applicationProperties,
			@BitbucketImport EventPublisher eventPublisher, @BitbucketImport CrowdDirectoryService crowdDirectoryService,
			UserSyncService userSyncService, AtlasUserAdapter atlasUserAdapter, AuditLogService auditLogService) {
		// Arguments are passed by position, so their order has to match the RunningConfiguration
		// constructor. A new dependency there must be added both to this parameter list and to
		// this call.
		super(
				pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter,
				jsonConfigurationLoader, samlWrapper, applicationProperties, eventPublisher, crowdDirectoryService,
				userSyncService, atlasUserAdapter, auditLogService);
	}

	/**
	 * Always BITBUCKET for this component.
	 */
	@Override
	public HostProduct getHostProduct() {
		return HostProduct.BITBUCKET;
	}

}
