// Stand-in for Atlassian's Jira PermissionManager (the plugin only injects it).
package com.atlassian.jira.security;

public interface PermissionManager {
}
