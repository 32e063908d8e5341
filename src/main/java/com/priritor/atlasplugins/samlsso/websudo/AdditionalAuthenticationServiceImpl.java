package com.priritor.atlasplugins.samlsso.websudo;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.AgingMap;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.TokenGenerator;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.servlet.SamlSsoServlet;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;

import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Additional authentications (web sudo) at the IdP the session logged in with: a request opens a status, kept in the
 * session under {@link #SESSION_ATTRIBUTE_PREFIX} + its id, whose authentication URL makes the SSO servlet ask that IdP
 * for a new authentication; the login handler confirms it when the IdP answers.
 */
@ExportAsService(AdditionalAuthenticationService.class)
@Component
public class AdditionalAuthenticationServiceImpl implements AdditionalAuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(AdditionalAuthenticationServiceImpl.class);

    private static final long MAX_AGE_MILLIS = 60_000L * 10;

    private final AgingMap<String, Status> statuses = new AgingMap<>(MAX_AGE_MILLIS);
    private final AgingMap<String, String> confirmTokens = new AgingMap<>(MAX_AGE_MILLIS);
    private final SamlSsoService samlSsoService;
    private final UserManager userManager;

    @Inject
    public AdditionalAuthenticationServiceImpl(SamlSsoService samlSsoService, @ComponentImport UserManager userManager) {
        this.samlSsoService = samlSsoService;
        this.userManager = userManager;
    }

    @Override
    public AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest request, String reason) {
        if (!isEnabledAndSamlSession(request)) {
            logger.debug("No additional authentication for {}: not enabled or no SSO session", reason);
            return new Data(false, null, null);
        }
        HttpSession session = request.getSession(false);
        Status status = new Status(TokenGenerator.create(20), getUserId(request), session.getId());
        statuses.put(status.id, status);
        session.setAttribute(SESSION_ATTRIBUTE_PREFIX + status.id, status.id);
        logger.debug("Requested additional authentication {} of {}: {}", status.id, status.userId, reason);
        return new Data(true, status.id, samlSsoService.getRelativeInitiateSSOUrl() + "?" + SamlSsoServlet.ADDITIONAL_AUTHENTICATION_PARAMETER);
    }

    @Override
    public String createConfirmToken(@Nonnull String statusId) {
        String token = TokenGenerator.create(20);
        confirmTokens.put(token, statusId);
        return token;
    }

    @Override
    public boolean confirm(@Nonnull String token) {
        String statusId = confirmTokens.get(token);
        Status status = statusId == null ? null : statuses.get(statusId);
        if (status == null || status.confirmed) {
            return false;
        }
        status.confirmed = true;
        status.lastModified = System.currentTimeMillis();
        return true;
    }

    @Override
    public AdditionalAuthenticationStatus getStatus(@Nonnull String statusId) {
        return statuses.get(statusId);
    }

    @Override
    public boolean isEnabledAndSamlSession(@Nonnull HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null || getUserId(request) == null) {
            return false;
        }
        String idpId = (String) session.getAttribute(AbstractLoginHandler.SESSION_ATTRIBUTE_IDENTITY_PROVIDER);
        CommonRunningIdpConfiguration idp = idpId == null ? null : samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(idpId);
        // the SSO servlet asks SAML and OIDC IdPs for an additional authentication
        return idp != null && idp.isEnableAdditionalAuthentication()
                && (idp.getProtocolType() == ProtocolType.SAML || idp.getProtocolType() == ProtocolType.OIDC);
    }

    @Override
    public boolean isSameSession(AdditionalAuthenticationStatus status, HttpServletRequest request, boolean checkUser) {
        HttpSession session = request.getSession(false);
        return status instanceof Status && session != null && session.getId().equals(((Status) status).sessionId)
                && (!checkUser || Objects.equals(status.getUserId(), getUserId(request)));
    }

    @Nullable
    private String getUserId(HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser(request);
        return user == null ? null : user.getUsername();
    }

    private record Data(boolean enabled, String statusId, String authenticationUrl) implements AdditionalAuthenticationData {

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String getStatusId() {
            return statusId;
        }

        @Override
        public String getAuthenticationUrl() {
            return authenticationUrl;
        }

        /** No page reports the status: the web sudo servlet checks it after the authentication. */
        @Override
        public String getStatusUrl() {
            return null;
        }
    }

    private static final class Status implements AdditionalAuthenticationStatus {
        private final String id;
        private final String userId;
        private final String sessionId;
        private volatile boolean confirmed;
        private volatile long lastModified = System.currentTimeMillis();

        private Status(String id, String userId, String sessionId) {
            this.id = id;
            this.userId = userId;
            this.sessionId = sessionId;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getStatusMessage() {
            return confirmed ? "Confirmed" : "Waiting for the authentication at the IdP";
        }

        @Override
        public boolean isSuccess() {
            return confirmed;
        }

        @Override
        public boolean isConfirmed() {
            return confirmed;
        }

        @Override
        public boolean isDone() {
            return confirmed;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        @Override
        public String getUserId() {
            return userId;
        }
    }
}
