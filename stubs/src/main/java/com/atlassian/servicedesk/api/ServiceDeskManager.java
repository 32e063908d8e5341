// Stand-in for Atlassian's Jira Service Management ServiceDeskManager: the service desks of projects.
package com.atlassian.servicedesk.api;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.pocketknife.api.commons.error.AnError;

public interface ServiceDeskManager {
    Either<AnError, ServiceDesk> getServiceDeskForProject(Project project);
}
