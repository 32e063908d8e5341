package de.priritor.commons.data;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A bag of multi-valued attributes (e.g. the SAML attributes of a login) that attribute transformers read.
 */
public interface StructuredData {

    static StructuredData create(Map<String, ? extends Collection<String>> attributes) {
        return new MapStructuredData(attributes);
    }

    /** A copy of {@code data} that can be changed without changing {@code data} */
    static StructuredData create(StructuredData data) {
        return new MapStructuredData(data.asMap());
    }

    List<String> put(String key, List<String> values);

    MapStructuredData asMap();
}
