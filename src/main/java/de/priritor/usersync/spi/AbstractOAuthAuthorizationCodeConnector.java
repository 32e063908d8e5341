package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract connector with common functionalities for OAuth implementations that use the authorization code grant (i.e. 3-legged-oauth).
 * This abstraction is limited to rest-based OAuth (OAuth 2 essentially).
 */
public abstract class AbstractOAuthAuthorizationCodeConnector<T extends OAuthConnectorConfiguration> extends AbstractOAuthConnector<T>
    implements OAuthAuthorizationCodeConnector {

    // ~ Static fields/initializers -----------------------------------------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthAuthorizationCodeConnector.class);

    /**
     * Redirect URI sent with the authorize URL, the code exchange and the refresh. OAuth 2
     * providers compare the token request's redirect_uri with the one from the authorization
     * request, so all three must build it identically from the base URL and this path.
     */
    public static final String RELATIVE_AUTHORIZE_URL = "/plugins/servlet/de.priritor.usersync/oauth2/authorize";

    // ~ Methods ------------------------------------------------------------------------------------------------------

    protected AbstractOAuthAuthorizationCodeConnector(ConnectorService connectorService,
                                                      AtlasUserAdapter atlasUserAdapter,
                                                      T configuration,
                                                      boolean newConnector,
                                                      long lastUpdated,
                                                      String pathToAttributeMappingTemplate)
        throws ConfigurationFailedException {

        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
    }

    /**
     * Exchanges the authorization code received in the redirect call for an access token.
     * @param code contains code received in redirect call to servlet
     * @throws AccessTokenException if client id or client secret are empty or the token request fails
     */
    public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
        // Fails before any network call when credentials are incomplete, so no token request is
        // sent with an empty client id or secret.
        if (StringUtil.isNullOrEmpty(configuration.getClientId()) || StringUtil.isNullOrEmpty(configuration.getClientSecret())) {
            logger.error("Invalid configuration, cannot request access token.");
            throw new AccessTokenException("Invalid configuration. Client Id and/or Client secret are empty");
        }

        Map<Object, Object> formData = new HashMap<>();
        formData.put("grant_type", "authorization_code");
        formData.put("code", code);
        formData.put("client_id", configuration.getClientId());
        formData.put("client_secret", configuration.getClientSecret());
        // Must equal the redirect_uri in getAuthorizationCodeUrl, or the provider rejects the code
        // exchange.
        formData.put("redirect_uri", connectorService.getBaseUrl() + RELATIVE_AUTHORIZE_URL);

        executeTokenRequest(formData);
    }

    @Override
    protected void refreshAccessToken() throws AccessTokenException {
        if (StringUtil.isNullOrEmpty(configuration.getClientId()) || StringUtil.isNullOrEmpty(configuration.getClientSecret())) {
            logger.error("Invalid configuration, cannot request access token.");
            throw new AccessTokenException("Invalid configuration. Client Id and/or Client secret are empty");
        }

        // A missing refresh token throws instead of sending an empty one. The storage key must
        // stay the same as the one checked in isAuthorizationRequired.
        String refreshToken = (String) getConnectorStorageValue("REFRESH_TOKEN")
            .orElseThrow(() -> new AccessTokenException("Could not refresh access token because refresh token is missing."));

        Map<Object, Object> formData = new HashMap<>();
        formData.put("grant_type", "refresh_token");
        formData.put("client_id", configuration.getClientId());
        formData.put("client_secret", configuration.getClientSecret());
        formData.put("refresh_token", refreshToken);
        formData.put("redirect_uri", connectorService.getBaseUrl() + RELATIVE_AUTHORIZE_URL);
        // Scope is optional and is only sent when one is configured.
        getScope().ifPresent(s -> formData.put("scope", s));

        executeTokenRequest(formData);
    }

    @Override
    @Nullable
    public String getAuthorizationCodeUrl() {
        // Returns null instead of throwing while no client id is set, so callers must handle a
        // null URL.
        if (configuration.getClientId() == null || configuration.getClientId().isEmpty()) {
            logger.debug("Client ID is not set yet, returning null");
            return null;
        }

        HttpUrl httpUrl = HttpUrl.parse(getAuthorizeUrl());

        // HttpUrl.parse returns null for a malformed URL, so a bad getAuthorizeUrl value surfaces
        // here as a NullPointerException.
        if (httpUrl == null) { // Suppress "possible null pointer exception" warning
            throw new NullPointerException("Parsing url returned null");
        }

        // access_type=offline together with prompt=consent asks the provider for a refresh token.
        // The provider echoes state back in the redirect, and here state carries this connector's
        // unique id.
        HttpUrl.Builder urlBuilder = httpUrl
            .newBuilder()
            .addQueryParameter("client_id", configuration.getClientId())
            .addQueryParameter("redirect_uri", connectorService.getBaseUrl() + RELATIVE_AUTHORIZE_URL)
            .addQueryParameter("access_type", "offline")
            .addQueryParameter("state", getUniqueId())
            .addQueryParameter("response_type", "code")
            .addQueryParameter("prompt", "consent");

        getScope().ifPresent(s -> urlBuilder.addQueryParameter("scope", s));

        return urlBuilder.build().toString();
    }

    /**
     * Checks whether the authorization code grant is still active, i.e. the user has not to authorize again.
     *
     * @return false, if stored access token is still valid or a stored refresh token COULD be valid (we do not
     *         refresh the access token to avoid network traffic). true, if neither valid access nor refresh token exists.
     */
    @Override
    public boolean isAuthorizationRequired() {
        // True only when both tokens are unusable. A stored refresh token counts as usable even if
        // it has expired, because it is not tried here.
        return isStoredAccessTokenInvalid() && !getConnectorStorageValue("REFRESH_TOKEN").isPresent();
    }

    // ~ other Methods ------------------------------------------------------------------------------------------------

    @Nonnull
    public abstract String getAuthorizeUrl();

}
