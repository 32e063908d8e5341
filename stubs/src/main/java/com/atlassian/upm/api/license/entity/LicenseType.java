// Stand-in for Atlassian's UPM LicenseType: the kind of a plugin licence.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    COMMERCIAL, ACADEMIC, COMMUNITY, DEVELOPER, OPEN_SOURCE, EVALUATION
}
