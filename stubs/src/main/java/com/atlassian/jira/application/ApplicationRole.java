// Stand-in for Atlassian's Jira ApplicationRole: an application a user has access to.
package com.atlassian.jira.application;

public interface ApplicationRole {
    String getName();
}
