// Stand-in host's Bitbucket security (for Atlassian Bitbucket's SecurityService and PermissionService): the stand-in
// host has no permission model, so an escalated operation simply runs.
package host.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Operation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HostBitbucketSecurity implements SecurityService, PermissionService {

    private static final Logger log = LoggerFactory.getLogger(HostBitbucketSecurity.class);

    @Override
    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new EscalatedSecurityContext() {
            @Override
            public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
                log.debug("Running as {}: {}", permission, reason);
                return operation.perform();
            }
        };
    }
}
