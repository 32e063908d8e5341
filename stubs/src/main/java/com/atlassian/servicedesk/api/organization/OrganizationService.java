// Stand-in for Atlassian's Jira Service Management OrganizationService: customer organizations.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Unit;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface OrganizationService {
    Either<AnError, PagedResponse<CustomerOrganization>> getOrganizations(ApplicationUser user, OrganizationsQuery query);

    Either<AnError, CustomerOrganization> createOrganization(ApplicationUser user, CreateOrganizationParameters parameters);

    Either<AnError, Unit> addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters);

    Either<AnError, Unit> addUsersToOrganization(ApplicationUser user, UsersOrganizationUpdateParameters parameters);

    CreateOrganizationParameters.Builder newCreateBuilder();

    OrganizationsQuery.Builder newOrganizationsQueryBuilder();

    OrganizationServiceDeskUpdateParameters.Builder newOrganizationServiceDeskUpdateParametersBuilder();

    UsersOrganizationUpdateParameters.Builder newUsersOrganizationUpdateParametersBuilder();
}
