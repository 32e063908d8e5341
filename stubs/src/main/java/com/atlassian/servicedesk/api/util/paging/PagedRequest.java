// Stand-in for Atlassian's Jira Service Management PagedRequest: which page of results to return.
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest {
    int getStart();

    int getLimit();
}
