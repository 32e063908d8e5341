/*
 * An immutable pair of a principal and a flag. PrincipalProvider returns it, and doLogin reads
 * only the principal from it.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import java.security.Principal;

public class PrincipalAndModified {
    private final Principal principal;
    /**
     * A single flag that is true only when the user was both modified and active, as its name
     * states.
     */
    private final boolean modifiedAndActive;

    public PrincipalAndModified(final Principal principal, final boolean modifiedAndActive) {
        this.principal = principal;
        this.modifiedAndActive = modifiedAndActive;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public boolean isModifiedAndActive() {
        return modifiedAndActive;
    }
}
