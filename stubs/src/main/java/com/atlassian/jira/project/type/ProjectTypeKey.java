// Stand-in for Atlassian's Jira ProjectTypeKey: the key of a project type ("software", "service_desk", ...).
package com.atlassian.jira.project.type;

public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
