// Stand-in for Atlassian's JiraLicenseService: the licences installed in Jira.
package com.atlassian.jira.bc.license;

import com.atlassian.jira.license.LicenseDetails;

public interface JiraLicenseService {
    Iterable<LicenseDetails> getLicenses();
}
