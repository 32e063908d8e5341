/*
 * An AuthenticatorDetector registered only as a Bitbucket component. It reports a null
 * authenticator class and false for every check.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

@BitbucketComponent
public class NonSeraphAuthenticatorDetector implements AuthenticatorDetector {

    @Override
    public String getAuthenticatorClass() {
        // Callers must handle a null class name here rather than an empty one.
        return null;
    }

    @Override
    public boolean isAuthenticatorBased() {
        return false;
    }

    @Override
    public boolean isCrowdAuthenticator() {
        return false;
    }

    @Override
    public boolean isDenyPasswordAuthenticator() {
        return false;
    }

    @Override
    public boolean isNoSysadminDenyPasswordAuthenticator() {
        return false;
    }
}
