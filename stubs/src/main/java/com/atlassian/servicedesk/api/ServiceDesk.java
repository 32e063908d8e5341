// Stand-in for Atlassian's Jira Service Management ServiceDesk: the service desk of a project.
package com.atlassian.servicedesk.api;

public interface ServiceDesk {
    int getId();
}
