package de.priritor.atlascompat.api;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Hands out the APIs of optional host applications, when the host has them.
 */
@Component
public class AtlasCompatApiFactory {

    /**
     * Empty: this build carries no binding to Jira Service Management's portal API, so no host offers it here.
     */
    public Optional<JiraServiceDeskApi> getJiraServiceDeskApi() {
        return Optional.empty();
    }
}
