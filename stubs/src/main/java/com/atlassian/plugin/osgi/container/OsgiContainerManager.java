// Stand-in for Atlassian's plugin framework OsgiContainerManager: finds services other plugins publish.
package com.atlassian.plugin.osgi.container;

import org.osgi.util.tracker.ServiceTracker;

public interface OsgiContainerManager {

    /** A tracker of the services published under the interface's name, or null if there is no OSGi container. */
    ServiceTracker getServiceTracker(String interfaceClassName);
}
