package de.priritor.retransform.frontend;

public interface AttributeMappingTemplateProvider {

    AttributeMappingTemplateMap getAttributeMappingTemplates();
}
