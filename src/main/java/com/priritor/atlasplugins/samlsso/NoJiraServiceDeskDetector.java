package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

/**
 * Hosts other than Jira have no Jira Service Management.
 */
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class NoJiraServiceDeskDetector implements JiraServiceDeskDetector {

    @Override
    public boolean isJiraServiceDesk() {
        return false;
    }
}
