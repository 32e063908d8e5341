package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.OAuth2AuthenticationTracker;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts OpenID Connect logins: the OAuth 2 authorization code flow plus a nonce, login and domain hints and, for web
 * sudo, a forced re-authentication.
 */
public final class OidcSpecificHelpers {

    private OidcSpecificHelpers() {
    }

    /** The redirect URI of OIDC logins, to be registered at the IdP */
    public static String getFullPathToOidcServlet(String absoluteBaseUrl) {
        return absoluteBaseUrl + "/plugins/servlet/samlsso/oidc";
    }

    public static void initiateLogin(OidcRunningIdpConfiguration config, HttpServletResponse resp, String absoluteBaseUrl,
            AuthenticationTracker tracker, @Nullable String loginHint, @Nullable String domainHint) throws IOException {
        initiateLogin(config, resp, absoluteBaseUrl, tracker, false, loginHint, domainHint);
    }

    /**
     * @param forceReauthentication whether the IdP must authenticate the user again even if it has a session (web sudo)
     */
    public static void initiateLogin(OidcRunningIdpConfiguration config, HttpServletResponse resp, String absoluteBaseUrl,
            AuthenticationTracker tracker, boolean forceReauthentication, @Nullable String loginHint, @Nullable String domainHint)
            throws IOException {
        String nonce = OAuth2SpecificHelpers.createRandomString();
        ((OAuth2AuthenticationTracker) tracker).setNonce(nonce);
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("nonce", nonce);
        if (forceReauthentication) {
            parameters.put("prompt", "login");
            parameters.put("max_age", "0");
        }
        if (config.shouldSendLoginHint() && loginHint != null && !loginHint.isEmpty()) {
            String loginHintParameterName = config.getLoginHintParameterName();
            parameters.put(loginHintParameterName == null || loginHintParameterName.isEmpty() ? "login_hint" : loginHintParameterName, loginHint);
        }
        if (domainHint != null && !domainHint.isEmpty()) {
            parameters.put("domain_hint", domainHint);
        }
        OAuth2SpecificHelpers.redirectToAuthorizationEndpoint(config, resp, getFullPathToOidcServlet(absoluteBaseUrl), tracker, parameters);
    }
}
