// Stand-in for Atlassian's Jira UserPropertyManager: the property set of a user, where Jira keeps its user properties.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}
