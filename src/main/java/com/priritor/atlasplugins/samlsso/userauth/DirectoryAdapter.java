/*
 * Defines how user, group and directory lookups are made against the application's user
 * directories. findUser takes flags that allow creating or updating the user, and may return null.
 * The interface also declares a hook for publishing a Jira event before a user authenticates.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.Directory;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.Principal;
import java.util.List;

public interface DirectoryAdapter {
    int MAX_GROUPS = 0;

    @Nullable
    Principal findUser(@Nonnull String userName, @Nonnull String authenticationAttribute,
                       @Nonnull AuthenticationTracker tracker, boolean createUser, boolean updateUser)
            throws SamlAuthenticationException;
    @Nonnull
    List<String> getGroupNames();

    boolean groupExists(final String groupName);

    boolean directoryExists(final long directoryId);

    /**
     * Get a list of all directories
     */
    List<Directory> getAllDirectories();
    
    /**
     * Publish a Jira event before the user is authenticated.
     */
    void publishJiraBeforeUserAuthenticateEvent(@Nonnull String userName);
}
