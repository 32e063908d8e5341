// Stand-in for Atlassian's Jira Service Management OrganizationServiceDeskUpdateParameters: an organization and a
// service desk to add it to.
package com.atlassian.servicedesk.api.organization;

public interface OrganizationServiceDeskUpdateParameters {
    CustomerOrganization getOrganization();

    Integer getServiceDeskId();

    interface Builder {
        Builder organization(CustomerOrganization organization);

        Builder serviceDeskId(Integer serviceDeskId);

        OrganizationServiceDeskUpdateParameters build();
    }
}
