// Stand-in for Atlassian's UPM PluginLicense: a plugin's licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    boolean isEvaluation();

    Option<LicenseError> getError();
}
