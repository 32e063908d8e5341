package com.priritor.atlasplugins.samlsso.configuration.oidc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds and provides the configuration of an OpenID Connect IdP when it is running, and verifies its ID tokens with the
 * keys of its JWKS, which are cached (size and lifetime from the configuration).
 */
public class OidcRunningIdpConfiguration extends OAuth2RunningIdpConfiguration {

    private final OidcIdpConfigurationData oidcIdpConfigurationData;
    private final int clockSkew;
    private final Cache<String, RSAPublicKey> jwksKeys;

    public OidcRunningIdpConfiguration(OidcIdpConfigurationData oidcIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter,
            ConfigurationData configurationData) {
        super(oidcIdpConfigurationData, atlasUserAdapter);
        this.oidcIdpConfigurationData = oidcIdpConfigurationData;
        this.clockSkew = configurationData.clockSkew;
        this.jwksKeys = CacheBuilder.newBuilder()
                .maximumSize(configurationData.oidcJwksCacheSize)
                .expireAfterWrite(configurationData.oidcJwksCacheExpiresInMinutes, TimeUnit.MINUTES)
                .build();
    }

    public String getIssuer() {
        return oidcIdpConfigurationData.issuer;
    }

    /**
     * Verifies the ID token: RSA signature by a key of the IdP's JWKS, issuer, audience (the client id), expiry with the
     * clock skew and the nonce the login was started with.
     *
     * @return the verified token
     */
    public DecodedJWT verifyIdToken(String idToken, String nonce) throws JWTVerificationException {
        RSAKeyProvider keyProvider = new RSAKeyProvider() {
            @Override
            public RSAPublicKey getPublicKeyById(String keyId) {
                return getJwksKey(keyId);
            }

            @Override
            public RSAPrivateKey getPrivateKey() {
                return null;
            }

            @Override
            public String getPrivateKeyId() {
                return null;
            }
        };
        String algorithmName = JWT.decode(idToken).getAlgorithm();
        Algorithm algorithm;
        switch (algorithmName) {
            case "RS256":
                algorithm = Algorithm.RSA256(keyProvider);
                break;
            case "RS384":
                algorithm = Algorithm.RSA384(keyProvider);
                break;
            case "RS512":
                algorithm = Algorithm.RSA512(keyProvider);
                break;
            default:
                throw new JWTVerificationException("ID token signature algorithm " + algorithmName + " is not supported");
        }
        return JWT.require(algorithm)
                .withIssuer(getIssuer())
                .withAudience(getClientId())
                .withClaim("nonce", nonce)
                .acceptLeeway(clockSkew)
                .build()
                .verify(idToken);
    }

    /** The RSA key with this id from the cache, else from the IdP's JWKS (which is then cached). */
    @Nullable
    private RSAPublicKey getJwksKey(@Nullable String keyId) {
        RSAPublicKey key = keyId == null ? null : jwksKeys.getIfPresent(keyId);
        if (key != null) {
            return key;
        }
        try {
            List<?> keys = (List<?>) OAuth2SpecificHelpers.getJson(oidcIdpConfigurationData.jwksUri, null).get("keys");
            for (Object entry : keys) {
                Map<?, ?> jwk = (Map<?, ?>) entry;
                if ("RSA".equals(jwk.get("kty")) && (keyId == null || keyId.equals(jwk.get("kid")))) {
                    key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                            new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get("n"))),
                            new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get("e")))));
                    if (keyId != null) {
                        jwksKeys.put(keyId, key);
                    }
                    return key;
                }
            }
            return null;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new JWTVerificationException("Reading the keys from " + oidcIdpConfigurationData.jwksUri + " failed: " + e.getMessage(), e);
        }
    }
}
