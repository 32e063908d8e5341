package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;

import de.priritor.retransform.frontend.AttributeMappingTemplateMap;
import de.priritor.retransform.frontend.AttributeMappingTemplateProvider;

import java.util.Map;

/**
 * Interface for the AttributeMappingTemplateProvider that works for all protocol types in more general code
 */
public interface AttributeMappingTemplateProviderForMoreProtocols extends AttributeMappingTemplateProvider {
    /**
     * Gives the templates of every protocol at once. getTemplates returns one protocol's entry,
     * which is null when no templates were loaded for it.
     */
    Map<ProtocolType, AttributeMappingTemplateMap> getTemplatesForAllProtocols();
    AttributeMappingTemplateMap getTemplates(ProtocolType protocolType);
}
