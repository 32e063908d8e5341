/*
 * Resolves login information into a principal paired with the modified-and-active flag. Failures
 * are raised as SamlAuthenticationException, and the result must never be null.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import jakarta.annotation.Nonnull;

public interface PrincipalProvider {
    /**
     * Provide a Principal from the given login info.
     */
    @Nonnull
    PrincipalAndModified providePrincipal(
            @Nonnull LoginInformation loginInformation,
            boolean doLogin,
            @Nonnull AuthenticationTracker tracker) throws SamlAuthenticationException;
}
