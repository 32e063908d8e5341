// Stand-in for Atlassian's SAL ComponentLocator: static access to the host's components, served by the locator the
// host installs.
package com.atlassian.sal.api.component;

public abstract class ComponentLocator {

    private static volatile ComponentLocator componentLocator;

    public static void setComponentLocator(ComponentLocator locator) {
        componentLocator = locator;
    }

    /** The host's component of the given type, or null if it has none. */
    public static <T> T getComponent(Class<T> iface) {
        ComponentLocator locator = componentLocator;
        return locator == null ? null : locator.getComponentInternal(iface);
    }

    protected abstract <T> T getComponentInternal(Class<T> iface);
}
