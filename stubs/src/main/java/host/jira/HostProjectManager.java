// Stand-in for Jira's ProjectManager: the stand-in host has no projects.
package host.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import org.springframework.stereotype.Component;

import java.util.List;

@Component
public class HostProjectManager implements ProjectManager {

    @Override
    public List<Project> getProjects() {
        return List.of();
    }
}
