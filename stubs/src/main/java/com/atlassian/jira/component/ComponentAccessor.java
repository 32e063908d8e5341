// Stand-in for Atlassian's Jira ComponentAccessor: static access to Jira's components, served by the worker the host
// initialises.
package com.atlassian.jira.component;

import com.atlassian.jira.security.JiraAuthenticationContext;

public final class ComponentAccessor {

    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    public static void initialiseWorker(Worker componentAccessorWorker) {
        worker = componentAccessorWorker;
    }

    public static <T> T getComponent(Class<T> componentClass) {
        if (worker == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised");
        }
        return worker.getComponent(componentClass);
    }

    public static <T> T getComponentOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public interface Worker {
        <T> T getComponent(Class<T> componentClass);
    }
}
