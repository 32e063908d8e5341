// Stand-in for Atlassian's Jira LicensedApplications: the applications a licence covers.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

public interface LicensedApplications {
    Set<ApplicationKey> getKeys();
}
