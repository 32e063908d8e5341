package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protects against open redirects: decides where a user may be sent after login.
 */
public final class RedirectChecker {

    private static final Logger logger = LoggerFactory.getLogger(RedirectChecker.class);

    /** A URL with a scheme ("https:", "javascript:", ...) or a scheme-relative one ("//host"). */
    private static final Pattern ABSOLUTE_URL = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*:|//).*", Pattern.DOTALL);

    private RedirectChecker() {
    }

    /**
     * Brings the destination taken from the login page into the form of a path below the base URL: a still encoded
     * value is decoded once, and a relative path gets its leading slash.
     */
    public static String adjustOsDestinationIfNecessary(String osDestination) {
        String adjusted = osDestination.trim();
        if (adjusted.regionMatches(true, 0, "%2F", 0, 3)) {
            adjusted = URLDecoder.decode(adjusted, StandardCharsets.UTF_8);
            logger.debug("Decoded os_destination {} to {}", osDestination, adjusted);
        }
        if (!adjusted.startsWith("/") && !isAbsolute(adjusted)) {
            adjusted = "/" + adjusted;
        }
        return adjusted;
    }

    /**
     * Returns where to send the user: the relay state if it is safe, else the default redirect URL. A relay state is
     * refused when it contains a blocked string, or when it is an absolute URL outside the base URL (unless that check
     * is skipped). A relative path is taken as relative to the base URL.
     */
    @Nonnull
    public static String getRedirectURL(List<String> blockedStrings, boolean skipBaseUrlCheck, String baseUrlWithSlash,
                                        String relativeBaseUrl, @Nullable String relayState,
                                        String defaultRelativeRedirectUrl, AuthenticationTracker tracker) {
        if (relayState == null || relayState.trim().isEmpty()) {
            tracker.add(logger, Level.DEBUG, "No RelayState, redirecting to the default URL {}", defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }
        String lowerCaseRelayState = relayState.toLowerCase(Locale.ROOT);
        for (String blocked : blockedStrings) {
            if (blocked != null && !blocked.isEmpty() && lowerCaseRelayState.contains(blocked.toLowerCase(Locale.ROOT))) {
                tracker.add(logger, Level.WARNING, "RelayState {} contains the blocked string {}, redirecting to {}",
                        relayState, blocked, defaultRelativeRedirectUrl);
                return defaultRelativeRedirectUrl;
            }
        }
        if (isAbsolute(relayState)) {
            if (skipBaseUrlCheck || relayState.regionMatches(true, 0, baseUrlWithSlash, 0, baseUrlWithSlash.length())) {
                tracker.add(logger, Level.DEBUG, "Redirecting to absolute URL {}", relayState);
                return relayState;
            }
            tracker.add(logger, Level.WARNING, "RelayState {} is not below the base URL {}, redirecting to {}",
                    relayState, baseUrlWithSlash, defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }
        String path = relayState.startsWith("/") ? relayState : "/" + relayState;
        if (!relativeBaseUrl.isEmpty() && !path.startsWith(relativeBaseUrl + "/")) {
            path = relativeBaseUrl + path;
        }
        if (path.replaceAll("[\\t\\n\\r]", "").replace('\\', '/').startsWith("//")) {
            tracker.add(logger, Level.WARNING, "RelayState {} is not a path below the base URL, redirecting to {}",
                    relayState, defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }
        tracker.add(logger, Level.DEBUG, "Redirecting to {}", path);
        return path;
    }

    private static boolean isAbsolute(String url) {
        return ABSOLUTE_URL.matcher(url).matches();
    }
}
