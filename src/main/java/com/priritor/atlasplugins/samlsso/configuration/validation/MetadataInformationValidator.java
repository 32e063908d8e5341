package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.Organization;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;

import org.springframework.stereotype.Component;

/**
 * Validates the organization the SP metadata names: SAML metadata allows an Organization element only with at least
 * one name, display name and URL.
 */
@Component
public class MetadataInformationValidator implements Validator<MetadataInformation, Void> {

    private static final String INCOMPLETE = "An organization needs a name, a display name and a URL";

    @Override
    public ValidationResult validate(MetadataInformation metadataInformation, Void parent) {
        ValidationResult result = ValidationResult.create();
        Organization organization = metadataInformation.getOrganization();
        boolean anySet = !organization.getNames().isEmpty() || !organization.getDisplayNames().isEmpty() || !organization.getUrls().isEmpty();
        if (anySet && (organization.getNames().isEmpty() || organization.getDisplayNames().isEmpty() || organization.getUrls().isEmpty())) {
            result.add("organization", INCOMPLETE, null);
        }
        return result;
    }
}
