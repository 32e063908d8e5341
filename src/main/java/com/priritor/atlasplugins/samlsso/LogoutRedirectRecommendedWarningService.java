package com.priritor.atlasplugins.samlsso;

/**
 * Tells whether the configuration UI recommends a redirection after logout on this host.
 */
public interface LogoutRedirectRecommendedWarningService {

    boolean isWarning();
}
