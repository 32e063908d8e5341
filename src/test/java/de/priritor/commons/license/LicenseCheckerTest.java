package de.priritor.commons.license;

import host.common.HostLicenseHandler;
import host.common.HostPluginLicenseManager;
import host.common.HostPluginSettingsFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseCheckerTest {

    @Test
    void withoutLicenceTheEnforcedCheckReportsUnlicensed() {
        // samlsso.properties ships with licensingEnabled=true; the host has no licence installed
        LicenseChecker licenseChecker = new LicenseChecker(new HostPluginLicenseManager(), new HostLicenseHandler(),
                new HostPluginSettingsFactory());

        LicenseStatus status = licenseChecker.checkLicense();

        assertFalse(status.isLicensed());
        assertTrue(status.isEnforced());
    }
}
