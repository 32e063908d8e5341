package de.priritor.retransform.frontend;

import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Transformations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A suggested mapping for one target attribute, offered in the mapping editor for a kind of IdP.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeMappingTemplate {

    public String label;
    public Source source;
    public Transformations transformations;
}
