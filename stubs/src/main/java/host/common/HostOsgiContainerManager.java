// Stand-in host's OSGi container manager (for Atlassian's OsgiContainerManager): the stand-in host runs no OSGi
// framework, so no other plugin publishes services and there is no service tracker.
package host.common;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.stereotype.Component;

@Component
public class HostOsgiContainerManager implements OsgiContainerManager {

    @Override
    public ServiceTracker getServiceTracker(String interfaceClassName) {
        return null;
    }
}
