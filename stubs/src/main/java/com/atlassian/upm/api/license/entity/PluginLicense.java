// Stand-in for Atlassian's UPM PluginLicense: a plugin's licence.
package com.atlassian.upm.api.license.entity;

import java.util.Date;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    boolean isEvaluation();

    Option<LicenseError> getError();

    LicenseType getLicenseType();

    /** The number of users licensed; none for an unlimited licence. */
    Option<Integer> getEdition();

    Option<Date> getMaintenanceExpiryDate();
}
