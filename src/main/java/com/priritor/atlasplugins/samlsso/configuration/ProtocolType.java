package com.priritor.atlasplugins.samlsso.configuration;

import jakarta.annotation.Nullable;

/**
 * The login protocol of an IdP. The names are stored in the configuration and the tracker.
 */
public enum ProtocolType {
    NONE, SAML, OIDC, OAU2;

    @Nullable
    public static String stringFromType(@Nullable ProtocolType type) {
        return type == null ? null : type.name();
    }
}
