// Stand-in for Jira's PermissionManager and GlobalPermissionManager (the plugin only needs them to exist).
package host.jira;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import org.springframework.stereotype.Component;

@Component
public class HostPermissionManager implements PermissionManager, GlobalPermissionManager {
}
