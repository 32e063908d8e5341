// Stand-in for Atlassian's Jira ApplicationKeys: the keys of Jira's applications.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public final class ApplicationKeys {
    public static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("jira-servicedesk");

    private ApplicationKeys() {
    }
}
