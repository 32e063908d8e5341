// Stand-in for Atlassian's SAL LicenseHandler: the host's licence details.
package com.atlassian.sal.api.license;

public interface LicenseHandler {

    String getServerId();
}
