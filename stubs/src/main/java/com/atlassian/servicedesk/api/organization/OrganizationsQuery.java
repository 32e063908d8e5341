// Stand-in for Atlassian's Jira Service Management OrganizationsQuery: which organizations to list.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface OrganizationsQuery {
    PagedRequest pagedRequest();

    interface Builder {
        Builder pagedRequest(PagedRequest pagedRequest);

        OrganizationsQuery build();
    }
}
