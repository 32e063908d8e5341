/*
 * Gathers what a configuration frontend receives into one object: the configuration, license
 * status, validation result, backend state, selection lists, defaults and frontend state. Each
 * value is exposed through the matching FrontendDTO getter. The fields are set once in the
 * constructor and never reassigned. JAXB reads them through the getters, and Jackson ignores
 * unknown properties and, with the default inclusion, writes null values too.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.api.FrontendDTO;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Map;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class SamlSsoFrontendDto implements FrontendDTO<ConfigurationData>
{
    private final ConfigurationData configurationData;
    private final LicenseStatus licenseState;
    private final ValidationResult validationResult;
    private final SamlSsoBackendState samlSsoBackendState;
    private final Map<String, ?> selectionLists;
    private final Map<String, ?> defaults;
    private final Map<String, ?> frontendState;

    /**
     * Keeps the references it is given without copying them, so a map the caller changes later is
     * seen through the getters; null arguments are stored and returned as null.
     */
    public SamlSsoFrontendDto(ConfigurationData configurationData, LicenseStatus licenseState, ValidationResult validationResult,
                              SamlSsoBackendState samlSsoBackendState, Map<String, ?> selectionLists, Map<String, ?> defaults,
                              Map<String, ?> frontendState)
    {
        this.configurationData = configurationData;
        this.licenseState = licenseState;
        this.validationResult = validationResult;
        this.samlSsoBackendState = samlSsoBackendState;
        this.selectionLists = selectionLists;
        this.defaults = defaults;
        this.frontendState = frontendState;
    }

    @Override
    public ConfigurationData getConfig()
    {
        return configurationData;
    }

    /**
     * Returns the defaults map under the Object type that the overridden method declares.
     */
    @Override
    public Object getDefaults()
    {
        return defaults;
    }

    @Override
    public Map<String, ?> getSelectionLists()
    {
        return selectionLists;
    }

    /**
     * Hands out the SAML-specific backend state typed only as Object, as the interface declares.
     */
    @Override
    public Object getBackendState()
    {
        return samlSsoBackendState;
    }

    @Override
    public LicenseStatus getLicenseState()
    {
        return licenseState;
    }

    @Override
    public ValidationResult getValidationResult()
    {
        return validationResult;
    }

    @Override
    public Object getFrontendState()
    {
        return frontendState;
    }
}
