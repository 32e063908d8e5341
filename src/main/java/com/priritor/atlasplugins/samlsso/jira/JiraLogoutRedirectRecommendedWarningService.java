package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.LogoutRedirectRecommendedWarningService;

/**
 * Jira shows its own logged-out page after logout, so users are not sent back to the IdP at once.
 */
@JiraComponent
public class JiraLogoutRedirectRecommendedWarningService implements LogoutRedirectRecommendedWarningService {

    @Override
    public boolean isWarning() {
        return false;
    }
}
