// Stand-in for Atlassian's atlassian-spring ContainerContext: the host's components by name.
package com.atlassian.spring.container;

public interface ContainerContext {

    /** The component of the given name, or null if there is none. */
    Object getComponent(Object key);
}
