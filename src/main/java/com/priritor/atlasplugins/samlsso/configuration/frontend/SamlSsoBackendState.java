/*
 * Carries the settings and reference data the backend hands to the configuration frontend. All
 * values are set in one constructor call and read back through getters. Collections and maps are
 * stored as passed, with no copying or null checks. Under Jackson-style serialization the getter
 * names, not the field names, become property names. For example, attributeMappingOptions appears
 * as newAttributeMappings and attributeMappingTemplates as targetMappingTemplates.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;

import de.priritor.reconfigure.LabelValue;
import de.priritor.retransform.frontend.AttributeMappingOptionGroup;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SamlSsoBackendState {

    private final boolean readOnlyMode;
    private final boolean crowdAuthenticator;
    private final boolean denyPasswordAuthenticator;
    private final List<LabelValue<Long>> availableDirectories;
    private final String pluginVersion;
    private final boolean updatingCookiesRestricted;
    private final Map<String, Object> miscInfos;
    // Must already hold valid JSON text, because getWizardInfos writes it out verbatim.
    private final String wizardInfosJson;
    private final List<AttributeMappingOptionGroup> attributeMappingOptions;
    private final Map<ProtocolType, AttributeMappingTemplateMap> attributeMappingTemplates;
    private final String nossoUrl;
    private final Map<String, Object> connectorDescriptions;

    // The parameter order differs from the field order: updatingCookiesRestricted comes last,
    // after the maps. Since several arguments are booleans passed by position, swapped arguments
    // still compile without complaint.
    public SamlSsoBackendState(
        boolean readOnlyMode,
        boolean crowdAuthenticator,
        boolean denyPasswordAuthenticator,
        List<LabelValue<Long>> availableDirectories,
        String pluginVersion,
        Map<String, Object> miscInfos,
        String wizardInfosJson,
        List<AttributeMappingOptionGroup> attributeMappingOptions,
        Map<ProtocolType, AttributeMappingTemplateMap> attributeMappingTemplates,
        String nossoUrl,
        Map<String, Object> connectorDescriptions,
        boolean updatingCookiesRestricted) {
        this.readOnlyMode = readOnlyMode;
        this.crowdAuthenticator = crowdAuthenticator;
        this.denyPasswordAuthenticator = denyPasswordAuthenticator;
        this.availableDirectories = availableDirectories;
        this.pluginVersion = pluginVersion;
        this.miscInfos = miscInfos;
        this.wizardInfosJson = wizardInfosJson;
        this.attributeMappingOptions = attributeMappingOptions;
        this.attributeMappingTemplates = attributeMappingTemplates;
        this.nossoUrl = nossoUrl;
        this.connectorDescriptions = connectorDescriptions;
        this.updatingCookiesRestricted = updatingCookiesRestricted;
    }

    public boolean isReadOnlyMode() {
        return readOnlyMode;
    }

    public boolean isCrowdAuthenticator() {
        return crowdAuthenticator;
    }

    public boolean isDenyPasswordAuthenticator() {
        return denyPasswordAuthenticator;
    }

    public boolean isUpdatingCookiesRestricted() {
        return updatingCookiesRestricted;
    }

    public List<LabelValue<Long>> getAvailableDirectories() {
        return availableDirectories;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public Map<String, Object> getMiscInfos() {
        return miscInfos;
    }

    // @JsonRawValue embeds the string directly as JSON instead of quoting it as a string value.
    // Malformed content therefore produces malformed output.
    @JsonRawValue
    public String getWizardInfos() {
        return wizardInfosJson;
    }

    // The property name differs from the field: the attribute mapping option groups are exposed as
    // newAttributeMappings.
    public List<AttributeMappingOptionGroup> getNewAttributeMappings() {
        return attributeMappingOptions;
    }

    // Exposes the per-protocol template map under the name targetMappingTemplates. The map is
    // handed out as received, so it stays shared with whoever supplied it.
    public Map<ProtocolType, AttributeMappingTemplateMap> getTargetMappingTemplates() {
        return attributeMappingTemplates;
    }

    public String getNossoUrl() {
        return nossoUrl;
    }

    public Map<String, Object> getConnectorDescriptions() {
        return connectorDescriptions;
    }
}
