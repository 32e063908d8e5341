package de.priritor.atlasuser.impl.user;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.inject.Inject;

/**
 * Writes "JIRA.PROP.&lt;name&gt;" as the Jira user property &lt;name&gt;, where Jira keeps user properties: "jira.meta.&lt;name&gt;"
 * in the user's property set.
 */
@JiraComponent
public class JiraUserPropertyWriter extends ProductUserPropertyWriter<ApplicationUser> {

    private static final String USER_PROPERTY_PREFIX = "jira.meta.";

    private final UserPropertyManager userPropertyManager;
    private final UserManager userManager;

    @Inject
    public JiraUserPropertyWriter(@JiraImport UserPropertyManager userPropertyManager, @JiraImport("jiraUserManager") UserManager userManager) {
        super("JIRA.PROP.");
        this.userPropertyManager = userPropertyManager;
        this.userManager = userManager;
    }

    @Override
    protected ApplicationUser findUser(String userName) {
        return userManager.getUserByName(userName);
    }

    @Override
    protected String getProperty(ApplicationUser user, String name) {
        return userPropertyManager.getPropertySet(user).getString(USER_PROPERTY_PREFIX + name);
    }

    @Override
    protected void setProperty(ApplicationUser user, String name, String value) {
        userPropertyManager.getPropertySet(user).setString(USER_PROPERTY_PREFIX + name, value);
    }
}
