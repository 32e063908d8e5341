package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.Directory;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.Principal;

/**
 * Remote counterpart of DirectoryAdapter. The authenticationAttribute strings are the
 * AuthenticationAttribute names. findRemoteUser returns null when the user is absent, so callers
 * must check. Constructing a SyncRequiredException already logs an INFO entry in the tracker, so
 * callers need not log it again. After that exception, the user is only available once the
 * directory synchronizes. triggerUpdateInCrowd does not mark its tracker as non-null.
 */
public interface RemoteDirectoryAdapter {

    /**
     * Find a remote Crowd user
     *
     * @param userName
     *            - the user's username, email or id depending on the value of authenticationAttribute
     * @param authenticationAttribute
     *            - a string denoting which attribute to use to find the user(USERNAME, EMAIL or ADDITIONALID)
     * @param directory
     *            the setting defining Crowd directory to use
     * @param createUser
     *            whether the user should be created if it does not exist in Crowd yet
     * @param updateUser
     *            whether the user should be updated if the user exists in Crowd but differs from the IdP
     *
     * @return the user if he exists in Crowd, null otherwise
     * @throws SyncRequiredException if creating or updating the remote user in Crowd is not supported
     */
    @Nullable
    Principal findRemoteUser(@Nonnull String userName, @Nonnull String authenticationAttribute,
                             @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker, boolean createUser,
                             boolean updateUser) throws SyncRequiredException;

    /**
     * Update a remote directory
     *
     * @param userName
     *            - username of the user for whom the information needs updating
     * @param directory
     *            the setting defining Crowd directory to use
     * @param createUser
     *            whether the user should be created if it does not exist in Crowd yet
     * @param updateUser
     *            whether the user should be updated if the user exists in Crowd but differs from the IdP
     * @throws SyncRequiredException if creating or updating the remote user in Crowd is not supported
     */
    void updateRemoteUser(@Nonnull final String userName, @Nonnull final Directory directory, @Nonnull AuthenticationTracker tracker, boolean createUser,
                          boolean updateUser) throws SyncRequiredException;

    /**
     * Assign default groups to a remote directory user
     */
    void assignDirectoryDefaultGroups(@Nonnull Principal user, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker);

    /**
     * Trigger a user update by taking a remote directory, updating the user and any attributes, and then updating in
     * the internal directory
     */
    void triggerUpdateInCrowd(@Nonnull String userName, @Nonnull Directory directory, AuthenticationTracker tracker);
}
