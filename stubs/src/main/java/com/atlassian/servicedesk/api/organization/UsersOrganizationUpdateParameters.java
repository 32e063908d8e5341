// Stand-in for Atlassian's Jira Service Management UsersOrganizationUpdateParameters: users to add to an organization.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface UsersOrganizationUpdateParameters {
    CustomerOrganization getOrganization();

    Set<ApplicationUser> getUsers();

    interface Builder {
        Builder organization(CustomerOrganization organization);

        Builder users(Set<ApplicationUser> users);

        UsersOrganizationUpdateParameters build();
    }
}
