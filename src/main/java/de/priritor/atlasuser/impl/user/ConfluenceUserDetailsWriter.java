package de.priritor.atlasuser.impl.user;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import jakarta.inject.Inject;

/**
 * Writes "CONFLUENCE.UD.&lt;name&gt;" as the detail &lt;name&gt; of the Confluence user's profile (phone, position, ...).
 */
@ConfluenceComponent
public class ConfluenceUserDetailsWriter extends ProductUserPropertyWriter<ConfluenceUser> {

    private final UserDetailsManager userDetailsManager;
    private final UserAccessor userAccessor;

    @Inject
    public ConfluenceUserDetailsWriter(@ConfluenceImport UserDetailsManager userDetailsManager, @ConfluenceImport UserAccessor userAccessor) {
        super("CONFLUENCE.UD.");
        this.userDetailsManager = userDetailsManager;
        this.userAccessor = userAccessor;
    }

    @Override
    protected ConfluenceUser findUser(String userName) {
        return userAccessor.getUserByName(userName);
    }

    @Override
    protected String getProperty(ConfluenceUser user, String name) {
        return userDetailsManager.getStringProperty(user, name);
    }

    @Override
    protected void setProperty(ConfluenceUser user, String name, String value) {
        userDetailsManager.setStringProperty(user, name, value);
    }
}
