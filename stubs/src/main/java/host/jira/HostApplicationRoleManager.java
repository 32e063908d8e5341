// Stand-in for Jira's ApplicationRoleManager: a user has the application roles whose default groups it is in.
package host.jira;

import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import host.common.HostUserStore;
import org.springframework.stereotype.Component;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@Component
public class HostApplicationRoleManager implements ApplicationRoleManager {

    private static final Map<String, String> ROLE_BY_GROUP = Map.of(
            "jira-core-users", "JIRA Core",
            "jira-software-users", "JIRA Software",
            "jira-servicedesk-users", "JIRA Service Desk");

    private final HostUserStore store;

    public HostApplicationRoleManager(HostUserStore store) {
        this.store = store;
    }

    @Override
    public Set<ApplicationRole> getRolesForUser(ApplicationUser user) {
        Set<ApplicationRole> roles = new LinkedHashSet<>();
        ROLE_BY_GROUP.forEach((group, role) -> {
            if (store.isMember(user.getUsername(), group)) {
                roles.add(() -> role);
            }
        });
        return roles;
    }
}
