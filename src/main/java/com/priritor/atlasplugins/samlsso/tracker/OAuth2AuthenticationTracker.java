package com.priritor.atlasplugins.samlsso.tracker;

/**
 * A tracker of an OIDC or OAuth 2 login: keeps what the authorization code flow needs between the redirect to the IdP
 * and its answer.
 */
public interface OAuth2AuthenticationTracker extends AuthenticationTracker {

    void setClientId(String clientId);

    @Override
    String getClientId();

    void setNonce(String nonce);

    String getNonce();

    void setCodeVerifier(String codeVerifier);

    String getCodeVerifier();

    void setIdToken(String idToken);

    @Override
    String getIdToken();
}
