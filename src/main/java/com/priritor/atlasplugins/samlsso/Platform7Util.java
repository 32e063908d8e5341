package com.priritor.atlasplugins.samlsso;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.stereotype.Component;

/**
 * Facts about Atlassian platform 7 hosts (jakarta.servlet), on which the plugin can no longer rewrite the session cookie.
 */
@Component
public class Platform7Util {

    public boolean isUpdatingCookiesRestricted() {
        return HttpServletRequest.class.getName().startsWith("jakarta.");
    }
}
