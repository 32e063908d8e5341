package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.ImmutableLoginInformation;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OidcSpecificHelpers;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.OAuth2AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.impl.ClusterNodeInformation;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Receives the IdP's answer to an OIDC or OAuth 2 login (code and state, or error): exchanges the code for tokens,
 * verifies the OIDC ID token, reads the user-info endpoints and logs the user in as a SAML login does.
 */
@Component
@UnrestrictedAccess
public class OidcAndOAuth2Servlet extends BasicServlet {

    private static final Logger logger = LoggerFactory.getLogger(OidcAndOAuth2Servlet.class);

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final LicenseChecker licenseChecker;

    private final LoginHandler loginHandler;

    private final AuthenticationTrackerRepository authenticationTrackerRepository;

    private final String clusterNodeId;

    @Inject
    public OidcAndOAuth2Servlet(SamlSsoService samlSsoService, LicenseChecker licenseChecker, LoginHandler loginHandler,
            AuthenticationTrackerRepository authenticationTrackerRepository, @ComponentImport TemplateRenderer renderer,
            ClusterNodeInformation clusterNodeInformation) {
        super(samlSsoService, renderer);
        this.licenseChecker = licenseChecker;
        this.loginHandler = loginHandler;
        this.authenticationTrackerRepository = authenticationTrackerRepository;
        this.clusterNodeId = clusterNodeInformation.getNodeId();
    }

    @Override
    public void processRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) throws ServletException, IOException {
        ProgressLogger.log("Incoming request to OidcAndOAuth2Servlet");
        final LicenseStatus lc = licenseChecker.checkLicense();
        if (!lc.isLicensed() && lc.isEnforced()) {
            sendError(resp, null, lc.getMessage(), null);
            return;
        }

        final String state = req.getParameter("state");
        final OAuth2AuthenticationTracker tracker = state == null || !authenticationTrackerRepository.has(state) ? null
                : (OAuth2AuthenticationTracker) authenticationTrackerRepository.get(state, false);
        if (tracker == null || tracker.getCodeVerifier() == null) {
            logger.warn("No login in progress for state {}", StringUtil.sanitize(state));
            sendError(resp, null, "Login failed: no login in progress for this state", null);
            return;
        }
        tracker.add(Utils.createRequestInfo(req, clusterNodeId));
        final String codeVerifier = tracker.getCodeVerifier();
        // the state is good for one answer only
        tracker.setCodeVerifier(null);

        final String error = req.getParameter("error");
        if (error != null) {
            fail(resp, tracker, "The identity provider answered with the error " + Encode.forHtml(error) + ": "
                    + Encode.forHtml(req.getParameter("error_description")), null);
            return;
        }
        final CommonRunningIdpConfiguration idpConfig = samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(tracker.getClientId());
        if (!(idpConfig instanceof OAuth2RunningIdpConfiguration)) {
            fail(resp, tracker, "No OIDC or OAuth 2 identity provider " + tracker.getClientId() + " is configured", null);
            return;
        }
        final OAuth2RunningIdpConfiguration config = (OAuth2RunningIdpConfiguration) idpConfig;

        try {
            final ImmutableLoginInformation loginInformation = readLoginInformation(config, req.getParameter("code"), tracker, codeVerifier);
            tracker.setLoginInformation(loginInformation);
            tracker.add(logger, Level.INFO, "Logging in {} from {}", loginInformation.getNameId(), config.getIdpId());
            loginHandler.login(req, resp, loginInformation, tracker.getOriginalUrl(), tracker, null, loginInformation.getNameId(),
                    config.getIdpId());
        } catch (IOException | JWTVerificationException | ClassCastException e) {
            fail(resp, tracker, "Login with " + config.getIdpId() + " failed: " + e.getMessage(), e);
        } catch (SamlAuthenticationException e) {
            fail(resp, tracker, "User Login failed: " + e.getMessage(), e);
        }
    }

    /**
     * Exchanges the code for tokens, verifies an OIDC ID token and merges its claims with those of the user-info
     * endpoints.
     */
    private ImmutableLoginInformation readLoginInformation(OAuth2RunningIdpConfiguration config, String code, OAuth2AuthenticationTracker tracker,
            String codeVerifier) throws IOException {
        if (code == null) {
            throw new IOException("The answer holds no code");
        }
        final boolean oidc = config instanceof OidcRunningIdpConfiguration;
        final String redirectUri = oidc ? OidcSpecificHelpers.getFullPathToOidcServlet(samlSsoService.getAbsoluteBaseUrl())
                : OAuth2SpecificHelpers.getFullPathToOAuth2Servlet(samlSsoService.getAbsoluteBaseUrl());
        final Map<String, Object> tokens = OAuth2SpecificHelpers.requestTokens(config, code, redirectUri, codeVerifier);
        final String accessToken = (String) tokens.get("access_token");
        final Map<String, Object> claims = new LinkedHashMap<>();
        if (oidc) {
            final String idToken = (String) tokens.get("id_token");
            if (idToken == null) {
                throw new IOException("The token response holds no ID token");
            }
            final DecodedJWT verified = ((OidcRunningIdpConfiguration) config).verifyIdToken(idToken, tracker.getNonce());
            tracker.setIdToken(idToken);
            claims.putAll(OBJECT_MAPPER.readValue(Base64.getUrlDecoder().decode(verified.getPayload()), new TypeReference<Map<String, Object>>() {
            }));
        }
        for (String userInfoEndpoint : config.getUserInfoEndpoints()) {
            final Map<String, Object> userInfo = OAuth2SpecificHelpers.getJson(userInfoEndpoint, accessToken);
            if (oidc && userInfo.containsKey("sub") && !userInfo.get("sub").equals(claims.get("sub"))) {
                throw new IOException("The user info from " + userInfoEndpoint + " is about another subject");
            }
            claims.putAll(userInfo);
        }
        final Object subject = claims.containsKey("sub") ? claims.get("sub") : claims.get("id");
        if (subject == null) {
            throw new IOException("The IdP named no subject (sub or id)");
        }
        final Map<String, List<String>> attributes = new LinkedHashMap<>();
        claims.forEach((name, value) -> attributes.put(name, toStrings(value)));
        return new ImmutableLoginInformation(config.getIdpId(), String.valueOf(subject), attributes);
    }

    /** A claim as attribute values: a list gives one value per element, an object its JSON. */
    private static List<String> toStrings(Object value) {
        final List<String> values = new ArrayList<>();
        for (Object element : value instanceof List ? (List<?>) value : List.of(value == null ? "" : value)) {
            try {
                values.add(element instanceof Map ? OBJECT_MAPPER.writeValueAsString(element) : String.valueOf(element));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return values;
    }

    private void fail(HttpServletResponse resp, AuthenticationTracker tracker, String message, Throwable throwable) throws IOException {
        tracker.setStatus(Status.FAILED);
        tracker.add(logger, Level.ERROR, message);
        if (throwable != null) {
            tracker.add(throwable);
        }
        sendError(resp, null, message, null, throwable);
    }
}
