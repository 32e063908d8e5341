package de.priritor.retransform.frontend;

import java.util.HashMap;

/**
 * Mapping templates by target type ("SYSTEM", "CROWD", ...), then by target name.
 */
public class TargetTypeMap extends HashMap<String, AttributeMappingTemplateMap.TargetNameMap> {
}
