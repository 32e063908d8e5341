/*
 * Declares the single sign-on service contract: redirect URLs for login and logout taken from the
 * incoming servlet request, a login-state check, SAML metadata generation, a set of absolute,
 * canonical and relative URLs, product flags, and hooks for configuration changes and cluster
 * notifications. Because it extends SAMLWrapperConfiguration, any implementation can also be
 * passed wherever that wrapper configuration type is expected.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

public interface SamlSsoService extends SAMLWrapperConfiguration {

    String executeLogout(@Nonnull HttpServletRequest request);

    /**
     * Callers must handle two checked exceptions, TimeoutExceededException and
     * InvalidUrlException; getRelativeRedirectURLForRequest declares the same pair.
     */
    String getRelativeRedirectUrlForLogin(@Nonnull HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request);

    boolean isLoggedInUser(@Nonnull HttpServletRequest request);

    SAMLWrapper getSamlWrapper();

    String generateSamlMetadata(int index) throws SAMLWrapperException;

    boolean isReady();

    String getAbsoluteBaseUrl();

    String getCanonicalBaseUrl();

    String getRelativeBaseUrl();

    String getRelativeCanonicalBaseUrl();

    String getRelativeInitiateSSOUrl();

    String getRelativeNossoLoginPageUrl();

    @Nonnull
    String getLogoutUrl();

    /**
     * Only idpUsername may be null; the request and the tracker of the current login attempt are
     * required.
     */
    String getRedirectURL(@Nonnull HttpServletRequest request, @Nullable String idpUsername, @Nonnull AuthenticationTracker tracker);

    String getRelativeRedirectURLForRequest(@Nonnull HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    String getCanonicalSSOURL();

    String getAbsoluteSsoURL();

    String getAbsoluteNoSsoUrl();

    String getRelativeLoggedOutPageUrl();

    long getRegexTimeout();

    boolean isHttps();

    RunningConfiguration getRunningConfiguration();

    void configurationUpdated();

    /**
     * The notification code arrives as a non-null string.
     */
    void receiveClusterNotification(@Nonnull String notificationCodeString);

    boolean isJira();

    boolean isJiraServiceDesk();

    boolean isConfluence();

    boolean isBitbucket();

    boolean isBamboo();

    boolean isFecru();

    List<String> getUserAttributeKeys();

    void applyConfiguration();

    boolean isAttachSamlAssertionToSession();
}
