// Stand-in for Atlassian's Jira GlobalPermissionManager (the plugin only injects it).
package com.atlassian.jira.security;

public interface GlobalPermissionManager {
}
