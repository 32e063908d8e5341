/*
 * Runs the OAuth client credentials grant for connectors built on AbstractOAuthConnector.
 * refreshAccessToken posts the client id, secret, grant type and optional scope to the token
 * endpoint through the inherited executeTokenRequest, with no user step and no refresh token.
 * isTokenValid first reads the token as a JWT and checks its expiry, and falls back to the parent
 * check when decoding fails. doAccessTokenConnectionTest calls resetAuthorization, fetches a token
 * and turns the outcome into an endpoint result.
 */
package de.priritor.usersync.spi;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction to provide common functionalities for connectors using OAuth with a client credentials grant type.
 */
public abstract class AbstractOAuthClientCredentialsConnector<T extends OAuthConnectorConfiguration>
    extends AbstractOAuthConnector<T> {

    // ~ Static fields/initializers -----------------------------------------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthClientCredentialsConnector.class);

    //~ Constructors -------------------------------------------------------------------------------------------------

    protected AbstractOAuthClientCredentialsConnector(
        @Nonnull ConnectorService connectorService,
        @Nonnull AtlasUserAdapter atlasUserAdapter,
        @Nonnull T configuration,
        boolean newConnector,
        long lastUpdated,
        String pathToAttributeMappingTemplate) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
            pathToAttributeMappingTemplate);
    }

    @Override
    protected void refreshAccessToken() throws AccessTokenException {
        // Stops before any form is built when either credential fails the check, so the token
        // endpoint is never called with partial credentials.
        if (StringUtil.isNullOrEmpty(configuration.getClientId()) || StringUtil.isNullOrEmpty(configuration.getClientSecret())) {
            throw new AccessTokenException("Incomplete configuration, cannot request access token.");
        }

        Map<Object, Object> formData = new HashMap<>();
        formData.put("client_id", configuration.getClientId());
        formData.put("client_secret", configuration.getClientSecret());
        formData.put("grant_type", "client_credentials");
        // The scope parameter is sent only when getScope returns a value; otherwise it is left out
        // of the form.
        getScope().ifPresent(s -> formData.put("scope", s));

        executeTokenRequest(formData);
    }

    @Override
    protected boolean isTokenValid(@Nonnull String token) {
        // Assume that the token is a JWT and try to decode it
        try {
            DecodedJWT jwt = JWT.decode(token);
            Date expiresAt = jwt.getExpiresAt();
            // A JWT without an exp claim counts as invalid, and so does one whose expiry is not
            // strictly after now, e.g. an exp equal to the current time gives false.
            return expiresAt != null && expiresAt.after(new Date());
        } catch (JWTDecodeException exception) {
            logger.debug("JWT validation of access token failed. The token may is not a JWT thus calling super method for validation", exception);

            // Tokens that are not JWTs, such as opaque strings, are judged by the parent's check
            // instead.
            return super.isTokenValid(token);
        }
    }

    @Nonnull
    protected ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        // resetAuthorization runs first, so the test result comes from the refreshAccessToken call
        // that follows it.
        resetAuthorization();
        try {
            refreshAccessToken();
        } catch (AccessTokenException ex) {
            // The status code is concatenated with an empty string to pass it as text, and the
            // result is marked as failed.
            return ConnectionTestResultEntity.EndpointResult.createError("Fetch Access Token", getTokenUrl(), false,
                ex.getStatusCode() + "", ex.getMessage(), "Please check the details below");
        }
        return ConnectionTestResultEntity.EndpointResult.create("Fetch Access Token", getTokenUrl(), true, "OK", null);
    }

}
