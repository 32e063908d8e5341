package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Tells whether the login of a Jira Service Management portal is redirected to SSO.
 */
@JiraComponent
public class RedirectServiceDeskUtil {

    private final RunningConfiguration runningConfiguration;

    @Inject
    public RedirectServiceDeskUtil(@Qualifier("pluginConfiguration") RunningConfiguration runningConfiguration) {
        this.runningConfiguration = runningConfiguration;
    }

    /**
     * @param portalId the id of the portal whose login page is requested, null for the portals' common login page
     */
    public boolean shouldRedirect(@Nullable String portalId) {
        boolean listed = portalId != null && runningConfiguration.getServiceDeskPortalsToRedirect().contains(portalId);
        switch (runningConfiguration.getRedirectServiceDeskPortals()) {
            case ALL:
                return true;
            case SELECTED:
                return listed;
            case ALL_BUT_SELECTED:
                return !listed;
            default:
                return false;
        }
    }
}
