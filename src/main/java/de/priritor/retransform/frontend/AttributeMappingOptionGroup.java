package de.priritor.retransform.frontend;

import java.util.List;

import de.priritor.retransform.config.Target;

/**
 * A group of target attributes the mapping editor offers, e.g. the user's system fields.
 */
public class AttributeMappingOptionGroup {

    public final String label;
    public final List<Target> options;

    public AttributeMappingOptionGroup(String label, List<Target> options) {
        this.label = label;
        this.options = options;
    }
}
