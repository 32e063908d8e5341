/*
 * Tells whether Jira holds a Service Desk license by scanning the application keys of every
 * installed license, and exports the detector as a service for other components.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;

import jakarta.inject.Inject;

@JiraComponent
@ExportAsService
public class JiraJiraServiceDeskDetector implements JiraServiceDeskDetector {
    private final JiraLicenseService licenseService;

    @Inject
    public JiraJiraServiceDeskDetector(@JiraImport JiraLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public boolean isJiraServiceDesk() {
        // Checked afresh on each call with no caching; the first SERVICE_DESK key ends the scan,
        // and an empty license list yields false.
        for (LicenseDetails licenseDetails : licenseService.getLicenses()) {
            for (ApplicationKey appKey : licenseDetails.getLicensedApplications().getKeys()) {
                if (appKey.equals(ApplicationKeys.SERVICE_DESK)) {
                    return true;
                }
            }
        }
        return false;
    }
}
