// Stand-in for Atlassian's UPM PluginLicenseManager: the licence installed for this plugin, if any.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();

    String getPluginKey();
}
