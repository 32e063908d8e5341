// Stand-in for Atlassian's Jira Service Management PagedResponse: one page of results.
package com.atlassian.servicedesk.api.util.paging;

public interface PagedResponse<T> extends Iterable<T> {
    boolean hasNextPage();
}
