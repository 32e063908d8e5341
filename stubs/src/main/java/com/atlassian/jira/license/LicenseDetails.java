// Stand-in for Atlassian's Jira LicenseDetails: one installed Jira licence.
package com.atlassian.jira.license;

public interface LicenseDetails {
    LicensedApplications getLicensedApplications();
}
