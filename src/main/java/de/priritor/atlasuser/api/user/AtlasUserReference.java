package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Names a user by the value of one of its attributes (ATTR_NAME, ATTR_EMAIL or a Crowd attribute), in one directory
 * or, with directory id -1, in any.
 */
public final class AtlasUserReference {

    private final String attributeName;
    private final String value;
    private final long directoryId;

    @JsonCreator
    private AtlasUserReference(@JsonProperty("attributeName") String attributeName, @JsonProperty("value") String value,
            @JsonProperty("directoryId") long directoryId) {
        this.attributeName = attributeName;
        this.value = value;
        this.directoryId = directoryId;
    }

    public static AtlasUserReference create(String attributeName, String value, long directoryId) {
        return new AtlasUserReference(attributeName, value, directoryId);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getValue() {
        return value;
    }

    public long getDirectoryId() {
        return directoryId;
    }
}
