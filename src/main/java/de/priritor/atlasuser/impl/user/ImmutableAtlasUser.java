package de.priritor.atlasuser.impl.user;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImmutableAtlasUser implements AtlasUser {

    private AtlasUserReference reference;
    private Map<String, List<String>> attributes = new LinkedHashMap<>();
    private boolean adminOrSysAdmin;

    private ImmutableAtlasUser() {
    }

    public ImmutableAtlasUser(AtlasUserReference reference, Map<String, List<String>> attributes, boolean adminOrSysAdmin) {
        this.reference = reference;
        this.attributes = new LinkedHashMap<>(attributes);
        this.adminOrSysAdmin = adminOrSysAdmin;
    }

    @Override
    public AtlasUserReference getReference() {
        return reference;
    }

    /** All attributes of the user */
    public Map<String, List<String>> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public Optional<String> get(String attribute) {
        return getAttributeValues(attribute).stream().findFirst();
    }

    @Override
    public Collection<String> getAttributeValues(String attribute) {
        return attributes.getOrDefault(attribute, Collections.emptyList());
    }

    @Override
    public boolean isActive() {
        return get(ATTR_ACTIVE).map(Boolean::parseBoolean).orElse(false);
    }

    @Override
    public boolean isAdminOrSysAdmin() {
        return adminOrSysAdmin;
    }

    @Override
    public String getName() {
        return get(ATTR_NAME).orElse(ATTR_NAME.equals(reference.getAttributeName()) ? reference.getValue() : null);
    }

    @Override
    public String toString() {
        return getName();
    }
}
