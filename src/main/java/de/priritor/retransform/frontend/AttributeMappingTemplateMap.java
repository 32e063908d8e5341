package de.priritor.retransform.frontend;

import java.util.HashMap;
import java.util.List;

/**
 * The mapping templates of each kind of IdP (key), by target type and target name.
 */
public class AttributeMappingTemplateMap extends HashMap<String, TargetTypeMap> {

    /** Templates by target name */
    public static class TargetNameMap extends HashMap<String, List<AttributeMappingTemplate>> {
    }
}
