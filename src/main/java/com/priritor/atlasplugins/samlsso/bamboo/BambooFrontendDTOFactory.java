/*
 * Registers a Bamboo-specific component that hands the shared frontend DTO factory its six
 * collaborators. It adds no behaviour of its own, so all DTO building stays in FrontendDTOFactory.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.FrontendDTOFactory;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class BambooFrontendDTOFactory extends FrontendDTOFactory {

    @Autowired
    public BambooFrontendDTOFactory(
            LicenseChecker licenseChecker,
            ConfigurationDataValidator configurationDataValidator,
            PluginConfiguration pluginConfiguration,
            DirectoryAdapter directoryAdapter,
            ReadOnlyModeDetector readOnlyModeDetector,
            AuthenticatorDetector authenticatorDetector) {
        // Passes every injected dependency straight to the parent constructor in the same order,
        // so a change to the parent's signature needs a matching change here.
        super(licenseChecker, configurationDataValidator, pluginConfiguration, directoryAdapter, readOnlyModeDetector, authenticatorDetector);
    }

}
