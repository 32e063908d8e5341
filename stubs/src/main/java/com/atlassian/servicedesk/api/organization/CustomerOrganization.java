// Stand-in for Atlassian's Jira Service Management CustomerOrganization.
package com.atlassian.servicedesk.api.organization;

public interface CustomerOrganization {
    Integer getId();

    String getName();
}
