/*
 * Checks whether a user is marked as created by SAML and sets that marker.
 * AbstractSamlUserMigrator implements the two Crowd methods.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import jakarta.annotation.Nonnull;

public interface SamlUserMigrator {

    /**
     * The attribute key whose value "true" marks a user.
     */
    String CREATED_BY_SAML_CROWD_ATTRIBUTE = "CREATED_BY_SAML";

    boolean isLegacySamlUser(@Nonnull String userid);
    boolean isCrowdSamlUser(@Nonnull String userid);
    boolean migrateToCrowdAttribute(@Nonnull String userid);

}
