package com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.OAuth2AuthenticationTracker;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OAuth 2 authorization code flow (with PKCE): the redirect to the IdP, the code exchange at its token endpoint and
 * the reading of its user-info endpoints. The OIDC flow builds on it.
 */
public final class OAuth2SpecificHelpers {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2SpecificHelpers.class);

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private OAuth2SpecificHelpers() {
    }

    /** The redirect URI of OAuth 2 logins, to be registered at the IdP */
    public static String getFullPathToOAuth2Servlet(String absoluteBaseUrl) {
        return absoluteBaseUrl + "/plugins/servlet/samlsso/oauth2";
    }

    public static void initiateLogin(OAuth2RunningIdpConfiguration config, HttpServletResponse resp, String absoluteBaseUrl,
            AuthenticationTracker tracker) throws IOException {
        redirectToAuthorizationEndpoint(config, resp, getFullPathToOAuth2Servlet(absoluteBaseUrl), tracker, new LinkedHashMap<>());
    }

    /**
     * Starts the authorization code flow: keeps the IdP and a PKCE code verifier in the tracker and redirects to the
     * authorization endpoint with the tracker id as state and the given extra parameters.
     */
    public static void redirectToAuthorizationEndpoint(OAuth2RunningIdpConfiguration config, HttpServletResponse resp, String redirectUri,
            AuthenticationTracker authenticationTracker, Map<String, String> parameters) throws IOException {
        OAuth2AuthenticationTracker tracker = (OAuth2AuthenticationTracker) authenticationTracker;
        String codeVerifier = createRandomString();
        tracker.setClientId(config.getIdpId());
        tracker.setCodeVerifier(codeVerifier);
        tracker.setStatus(Status.IN_PROGRESS);

        HttpUrl authorizationEndpoint = HttpUrl.parse(config.getAuthorizationEndpoint());
        if (authorizationEndpoint == null) {
            throw new IOException("The authorization endpoint " + config.getAuthorizationEndpoint() + " is no valid URL");
        }
        HttpUrl.Builder url = authorizationEndpoint.newBuilder()
                .addQueryParameter("response_type", "code")
                .addQueryParameter("client_id", config.getClientId())
                .addQueryParameter("redirect_uri", redirectUri)
                .addQueryParameter("state", tracker.getTrackerId())
                .addQueryParameter("code_challenge", createCodeChallenge(codeVerifier))
                .addQueryParameter("code_challenge_method", "S256");
        if (!config.getScopes().isEmpty()) {
            url.addQueryParameter("scope", String.join(" ", config.getScopes()));
        }
        parameters.forEach(url::addQueryParameter);
        String target = url.build().toString();
        tracker.add(logger, Level.INFO, "Redirecting to the authorization endpoint of {}: {}", config.getIdpId(), target);
        ProgressLogger.log("Redirecting to the authorization endpoint", tracker);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.sendRedirect(target);
    }

    /** Exchanges the authorization code at the token endpoint; returns the token response (access_token, id_token, ...). */
    public static Map<String, Object> requestTokens(OAuth2RunningIdpConfiguration config, String code, String redirectUri,
            String codeVerifier) throws IOException {
        FormBody form = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", redirectUri)
                .add("client_id", config.getClientId())
                .add("client_secret", config.getClientSecret())
                .add("code_verifier", codeVerifier)
                .build();
        return execute(new Request.Builder().url(config.getTokenEndpoint()).post(form).build());
    }

    /** GETs a JSON object, with the access token as bearer token if one is given. */
    public static Map<String, Object> getJson(String url, @Nullable String accessToken) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        return execute(request.build());
    }

    private static Map<String, Object> execute(Request request) throws IOException {
        try (Response response = HTTP_CLIENT.newCall(request.newBuilder().header("Accept", "application/json").build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(request.url().newBuilder().query(null).build() + " answered " + response.code() + ": " + body);
            }
            return OBJECT_MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
            });
        }
    }

    /** 32 random bytes, base64url encoded: used for code verifiers and nonces */
    public static String createRandomString() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String createCodeChallenge(String codeVerifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
