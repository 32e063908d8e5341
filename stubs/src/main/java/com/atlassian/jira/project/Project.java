// Stand-in for Atlassian's Jira Project.
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

public interface Project {
    String getKey();

    ProjectTypeKey getProjectTypeKey();

    boolean isArchived();
}
