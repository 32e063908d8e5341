/*
 * Checks and sets the CREATED_BY_SAML attribute on a user through the injected user adapter. Both
 * methods build the same lookup reference from the userid, and isLegacySamlUser is left to
 * subclasses.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Optional;

public abstract class AbstractSamlUserMigrator implements SamlUserMigrator {

    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public AbstractSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
        this.atlasUserAdapter = atlasUserAdapter;
    }

    @Override
    public boolean isCrowdSamlUser(@Nonnull String userid) {
        AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", userid, -1L);

        AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(reference);
        Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
        if (resultingUser.isPresent()) {
            // The lookup yields true only when a user is found and this attribute equals "true"
            // exactly, case included. A missing user, a missing attribute or a value such as
            // "TRUE" gives false.
            Optional<String> attributeValue = resultingUser.get().get(CREATED_BY_SAML_CROWD_ATTRIBUTE);
            if (attributeValue.isPresent()) {
                return attributeValue.get().equals("true");
            }
        }
        return false;
    }

    @Override
    public boolean migrateToCrowdAttribute(@Nonnull String userid) {

        AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", userid, -1L);
        // The built user carries only the lookup reference and this one attribute value.
        AtlasUser atlasUser = AtlasUser.builder()
                .findBy(reference)
                .with(CREATED_BY_SAML_CROWD_ATTRIBUTE, "true")
                .build();
        AtlasUserResult update = atlasUserAdapter.update(atlasUser);
        // Any operation other than FAILED counts as success.
        return update.getOperation() != AtlasUserResult.Operation.FAILED;
    }


}
