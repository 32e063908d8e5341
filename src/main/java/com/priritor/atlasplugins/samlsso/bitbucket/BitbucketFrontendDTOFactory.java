/*
 * Registers the shared frontend DTO factory as a Bitbucket component and adds no behaviour of its
 * own. The constructor takes six injected collaborators and passes them unchanged to
 * FrontendDTOFactory, which does all the work.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.FrontendDTOFactory;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketFrontendDTOFactory extends FrontendDTOFactory {
	/**
	 * Spring injects every collaborator through this constructor. The arguments handed to super
	 * must stay in the order the FrontendDTOFactory constructor declares, because several of them
	 * could be swapped without a compile error only if their types matched.
	 */
	@Autowired
	public BitbucketFrontendDTOFactory(LicenseChecker licenseChecker,
			ConfigurationDataValidator configurationDataValidator, PluginConfiguration pluginConfiguration,
			DirectoryAdapter directoryAdapter, ReadOnlyModeDetector readOnlyModeDetector,
			AuthenticatorDetector authenticatorDetector) {
		super(licenseChecker, configurationDataValidator, pluginConfiguration, directoryAdapter, readOnlyModeDetector,
				authenticatorDetector);
	}
}
