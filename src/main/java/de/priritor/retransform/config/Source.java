package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where the values of a mapping come from: a single attribute (all its values), or a pattern like
 * {@code {givenName} {sn}} that combines the first values of several attributes into one value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Source {

    public enum Type {
        SINGLE, FIELD_COMBINER
    }

    public Type type = Type.SINGLE;
    /** the attribute name, or the pattern */
    public String value;

    public Source() {
    }

    private Source(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    public static Source createSingle(String attribute) {
        return new Source(Type.SINGLE, attribute);
    }

    public static Source createFieldCombiner(String pattern) {
        return new Source(Type.FIELD_COMBINER, pattern);
    }
}
