package de.priritor.commons.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapStructuredData extends HashMap<String, List<String>> implements StructuredData {

    public MapStructuredData() {
    }

    /** Copies the attributes and their value lists */
    public MapStructuredData(Map<String, ? extends Collection<String>> attributes) {
        if (attributes != null) {
            attributes.forEach((key, values) -> put(key, values == null ? new ArrayList<>() : new ArrayList<>(values)));
        }
    }

    @Override
    public MapStructuredData asMap() {
        return this;
    }
}
