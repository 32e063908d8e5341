// Stand-in for Atlassian's atlassian-spring ContainerManager: static access to the host's components by name,
// served by the container context the host installs.
package com.atlassian.spring.container;

public class ContainerManager {

    private static final ContainerManager INSTANCE = new ContainerManager();

    private volatile ContainerContext containerContext;

    public static ContainerManager getInstance() {
        return INSTANCE;
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    public void setContainerContext(ContainerContext containerContext) {
        this.containerContext = containerContext;
    }

    /** The host's component of the given name, or null if there is none. */
    public static Object getComponent(String key) {
        ContainerContext context = INSTANCE.containerContext;
        return context == null ? null : context.getComponent(key);
    }
}
