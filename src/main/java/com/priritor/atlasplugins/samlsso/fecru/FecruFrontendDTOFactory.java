/*
 * Adapts the shared frontend DTO factory to Fisheye/Crucible by supplying the host's URL lists.
 * Both overrides split FecruDefaults constants on every call. The lists the frontend shows
 * therefore match the defaults the default setter writes into new configurations.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.FrontendDTOFactory;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered without an explicit bean name, unlike the named components in this package.
 */
@FecruComponent
public class FecruFrontendDTOFactory extends FrontendDTOFactory
{
    @Autowired
    public FecruFrontendDTOFactory(LicenseChecker licenseChecker, ConfigurationDataValidator configurationDataValidator, PluginConfiguration pluginConfiguration, DirectoryAdapter directoryAdapter, ReadOnlyModeDetector readOnlyModeDetector, AuthenticatorDetector authenticatorDetector)
    {
        super(licenseChecker, configurationDataValidator, pluginConfiguration, directoryAdapter, readOnlyModeDetector, authenticatorDetector);
    }

    @Override
    protected List<String> getForceSsoURLs()
    {
        // Built from the constant each time, not read from the stored configuration.
        return Utils.splitString(FecruDefaults.ENFORCE_SSO_URLS);
    }

    @Override
    public List<String> getNonSsoUrls()
    {
        // Returns the default destinations, not an administrator's configured nonSsoDestinations.
        return Utils.splitString(FecruDefaults.NON_SSO_DESTINATIONS);
    }
}
