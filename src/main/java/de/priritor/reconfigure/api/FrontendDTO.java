package de.priritor.reconfigure.api;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.Map;

/**
 * What the configuration UI renders: the configuration, its defaults, the options of its selects, the state of the
 * back end, the licence and the result of the last validation.
 */
public interface FrontendDTO<C extends Configuration> {
    C getConfig();

    Object getDefaults();

    Map<String, ?> getSelectionLists();

    Object getBackendState();

    LicenseStatus getLicenseState();

    ValidationResult getValidationResult();

    Object getFrontendState();
}
