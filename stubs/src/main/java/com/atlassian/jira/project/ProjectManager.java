// Stand-in for Atlassian's Jira ProjectManager: the projects of the instance.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    List<Project> getProjects();
}
