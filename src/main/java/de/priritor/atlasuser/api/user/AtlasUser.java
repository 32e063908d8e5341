package de.priritor.atlasuser.api.user;

import java.security.Principal;
import java.util.Collection;
import java.util.Optional;

import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUser;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A user of the host with its attributes: ATTR_NAME, ATTR_EMAIL, ATTR_FULLNAME, ATTR_ACTIVE, ATTR_GROUPS and Crowd
 * attributes; or, built with {@link #builder()}, the user to find and the attributes to give it.
 */
@JsonDeserialize(as = ImmutableAtlasUser.class)
public interface AtlasUser extends Principal {

    String ATTR_NAME = "ATTR_NAME";
    String ATTR_NEW_NAME = "ATTR_NEW_NAME";
    String ATTR_EMAIL = "ATTR_EMAIL";
    String ATTR_FULLNAME = "ATTR_FULLNAME";
    String ATTR_ACTIVE = "ATTR_ACTIVE";
    String ATTR_GROUPS = "ATTR_GROUPS";

    static AtlasUserBuilder builder() {
        return new AtlasUserBuilder();
    }

    AtlasUserReference getReference();

    /** The first value of the attribute */
    Optional<String> get(String attribute);

    Collection<String> getAttributeValues(String attribute);

    boolean isActive();

    boolean isAdminOrSysAdmin();
}
