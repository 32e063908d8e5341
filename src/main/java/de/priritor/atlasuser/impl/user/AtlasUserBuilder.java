package de.priritor.atlasuser.impl.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;

/**
 * Builds the user to find and the attributes to give it; values are kept as strings.
 */
public class AtlasUserBuilder {

    private String findByAttribute;
    private String findByValue;
    private long directoryId = -1L;
    private final Map<String, List<String>> attributes = new LinkedHashMap<>();

    public AtlasUserBuilder findBy(AtlasUserReference reference) {
        this.directoryId = reference.getDirectoryId();
        return findBy(reference.getAttributeName(), reference.getValue());
    }

    public AtlasUserBuilder findBy(String attribute, String value) {
        this.findByAttribute = attribute;
        this.findByValue = value;
        return this;
    }

    public AtlasUserBuilder in(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public AtlasUserBuilder active(boolean active) {
        return with(AtlasUser.ATTR_ACTIVE, active);
    }

    /** Sets the attribute to the value: a single value, an array or a collection */
    public AtlasUserBuilder with(String attribute, Object value) {
        Collection<?> values = value == null ? Collections.emptyList()
                : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        List<String> strings = new ArrayList<>();
        values.forEach(v -> strings.add(String.valueOf(v)));
        attributes.put(attribute, strings);
        return this;
    }

    public AtlasUserBuilder without(String attribute) {
        attributes.remove(attribute);
        return this;
    }

    public Optional<List<String>> get(String attribute) {
        return Optional.ofNullable(attributes.get(attribute));
    }

    public AtlasUser build() {
        return new ImmutableAtlasUser(AtlasUserReference.create(findByAttribute, findByValue, directoryId), attributes, false);
    }
}
