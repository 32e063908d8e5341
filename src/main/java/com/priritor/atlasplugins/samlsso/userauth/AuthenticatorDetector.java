/*
 * Exposes the installed authenticator's class name and boolean checks that classify that
 * authenticator.
 */
package com.priritor.atlasplugins.samlsso.userauth;

public interface AuthenticatorDetector {
    String getAuthenticatorClass();
    boolean isAuthenticatorBased();
    boolean isCrowdAuthenticator();
    boolean isDenyPasswordAuthenticator();
    boolean isNoSysadminDenyPasswordAuthenticator();
}
