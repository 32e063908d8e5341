// Stand-in for Jira's ProjectManager: the stand-in Jira has one project, the Jira Service Management service desk SD.
package host.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.type.ProjectTypeKey;
import org.springframework.stereotype.Component;

import java.util.List;

@Component
public class HostProjectManager implements ProjectManager {

    public static final String SERVICE_DESK_PROJECT = "SD";

    private record HostProject(String getKey, ProjectTypeKey getProjectTypeKey, boolean isArchived) implements Project {
    }

    @Override
    public List<Project> getProjects() {
        return List.of(new HostProject(SERVICE_DESK_PROJECT, new ProjectTypeKey("service_desk"), false));
    }
}
