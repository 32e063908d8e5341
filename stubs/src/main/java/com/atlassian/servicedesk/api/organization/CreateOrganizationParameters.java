// Stand-in for Atlassian's Jira Service Management CreateOrganizationParameters: what to create an organization with.
package com.atlassian.servicedesk.api.organization;

public interface CreateOrganizationParameters {
    String getName();

    interface Builder {
        Builder name(String name);

        CreateOrganizationParameters build();
    }
}
