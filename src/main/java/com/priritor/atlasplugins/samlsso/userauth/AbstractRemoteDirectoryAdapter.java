/*
 * Looks up users in remote Crowd directories (delegating, connector or Crowd) and refreshes their
 * local copies during SAML logins. findRemoteUser and the public updateRemoteUser first check the
 * directory type and the fetchRemoteDirectories flag. They can then notify a Crowd server over
 * HTTP through triggerUpdateInCrowd, load the live RemoteDirectory through the
 * DirectoryInstanceLoader, and copy the user into the local store. After such a copy, the private
 * updateRemoteUser adds the user to the groups named in the directory's autoAddGroups attribute.
 * The public assignDirectoryDefaultGroups does this only when the directory configuration and the
 * subclass's isFirstLogin allow it. Each instance keeps one OkHttpClient for all its HTTP calls,
 * and progress and failures go to the AuthenticationTracker passed in.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for handling the remote directories.
 */
public abstract class AbstractRemoteDirectoryAdapter implements RemoteDirectoryAdapter {

    private final static Logger logger = LoggerFactory.getLogger(AbstractRemoteDirectoryAdapter.class);

    /**
     * Turns a configured Directory into the live RemoteDirectory; both findRemoteUser and the
     * public updateRemoteUser go through it before any lookup or cache update.
     */
    private final DirectoryInstanceLoader directoryInstanceLoader;

    /**
     * Used only for default-group assignment: resolving the local user and the groups by name,
     * checking membership and adding the user.
     */
    private final CrowdService crowdService;

    /**
     * Built once in the constructor and reused for both the notify POST and the fallback PUT to
     * Crowd.
     */
    private final OkHttpClient okHttpClient;

    /**
     * Applied separately to the connect, read and write phases; no overall call timeout is set on
     * the client.
     */
    private final static int REQUEST_TIMEOUT = 30; // in seconds

    /**
     * Path relative to the Crowd server URL, without a leading /
     */
    private final static String PATH_TO_CROWD_NOTIFY = "rest/usermanagement/1/authentication/notify";

    /**
     * Directory attribute holding the groups users of the directory are added to
     */
    public static final String AUTO_ADD_GROUPS_DIRECTORY_ATTRIBUTE = "autoAddGroups";

    /**
     * Subclasses supply the loader and the Crowd service; the HTTP client is configured here with
     * REQUEST_TIMEOUT for each phase.
     */
    protected AbstractRemoteDirectoryAdapter(DirectoryInstanceLoader directoryInstanceLoader, CrowdService crowdService) {

        this.directoryInstanceLoader = directoryInstanceLoader;
        this.crowdService = crowdService;

        this.okHttpClient = new OkHttpClient.Builder().connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS).readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS).writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS).build();

    }

    /**
     * Finds the user in the directory's authoritative source by name (ATTR_NAME), by e-mail
     * (ATTR_EMAIL) or by any other attribute name used literally as a property, refreshes the
     * local copy and returns the user. Returns null when the directory type is not remote,
     * fetching is off, the user is missing, or any failure other than SyncRequiredException
     * occurs. SyncRequiredException is rethrown so the caller can react to it.
     */
    @Override
    public Principal findRemoteUser(@Nonnull String findByAttributeName, @Nonnull String findByAttributeValue, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker, boolean fetchRemoteDirectories,
            boolean triggerUpdateInCrowd) throws SyncRequiredException {

        // check if this is a directory type for remote search
        if (directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR && directory.getType() != DirectoryType.CROWD) {
            logger.debug("{} of type {} is not a directory type for remote search", directory.getName(), directory.getType());
            return null;
        }

        // Checked after the type test, so non-remote directories return null without a tracker
        // entry.
        if (!fetchRemoteDirectories) {
            tracker.add(logger, Level.INFO, "fetchRemoteDirectories is disabled, not searching in the remote directory {}", directory.getName());
            return null;
        }

        // Runs before the lookup below, and its HTTP failures are logged rather than thrown. Only
        // the name lookup has a username to send, so other attribute kinds just get an info entry.
        if (triggerUpdateInCrowd) {
            if ("ATTR_NAME".equals(findByAttributeName)) {
                triggerUpdateInCrowd(findByAttributeValue, directory, tracker);
            } else {
                tracker.add(logger, Level.INFO, "Trigger update in crowd is only available when using username as authentication attribute");
            }
        }

        try {
            // Searches go to the authoritative directory, while remoteDirectory is kept for the
            // cache update and for its descriptive name.
            RemoteDirectory remoteDirectory = directoryInstanceLoader.getDirectory(directory);
            RemoteDirectory authoritativeDirectory = remoteDirectory.getAuthoritativeDirectory();

            User remoteUser;
            if ("ATTR_NAME".equals(findByAttributeName)) {
                remoteUser = authoritativeDirectory.findUserByName(findByAttributeValue);
            } else if ("ATTR_EMAIL".equals(findByAttributeName)) {
                // Start 0 with a limit of 2 is enough to tell one match from several without
                // fetching every duplicate; three users sharing an address still yield a list of
                // two.
                EntityQuery<User> eq = new UserQuery<>(User.class, new TermRestriction<>(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, findByAttributeValue), 0, 2);

                List<User> users = authoritativeDirectory.searchUsers(eq);

                // An empty result is turned into UserNotFoundException, so it ends in the same
                // quiet null return as a failed name lookup.
                if (users.isEmpty()) {
                    throw new UserNotFoundException("Remote user with email address " + findByAttributeValue + " was not found in directory " + directory.getName() + ".");
                } else if (users.size() > 1) {
                    // With two hits, the choice is handed to
                    // AbstractDirectoryAdapter.getSingleActiveUser, which receives at most two
                    // candidates because of the query limit.
                    remoteUser = AbstractDirectoryAdapter.getSingleActiveUser(users, findByAttributeName, findByAttributeValue, remoteDirectory.getDescriptiveName(), tracker);
                } else {
                    remoteUser = users.get(0);
                }
            } else {
                // Any other attribute name is used verbatim as a String property of the remote
                // user; a name such as employeeNumber searches that property for an exact match.
                Property<String> property = new Property<String>() {
                    @Override
                    public String getPropertyName() {
                        return findByAttributeName;
                    }

                    @Override
                    public Class<String> getPropertyType() {
                        return String.class;
                    }
                };

                TermRestriction<String> termRestriction = new TermRestriction<String>(property, MatchMode.EXACTLY_MATCHES, findByAttributeValue);
                EntityQuery<User> eq = new UserQuery<>(User.class, termRestriction, 0, 2);
                List<User> users = authoritativeDirectory.searchUsers(eq);
                if (users.isEmpty()) {
                    throw new UserNotFoundException("Remote user with additionalId " + findByAttributeValue + " was not found in directory " + directory.getName() + ".");
                } else if (users.size() > 1) {
                    remoteUser = AbstractDirectoryAdapter.getSingleActiveUser(users, findByAttributeName, findByAttributeValue, remoteDirectory.getDescriptiveName(), tracker);
                } else {
                    remoteUser = users.get(0);
                }
            }

            tracker.add(logger, Level.INFO, "Found user in authorative directory: {}, {} ", remoteUser.getDisplayName(), remoteUser.getEmailAddress());

            // This updates the remote user in the directories of type DELEGATING or CONNECTOR,
            // assignDirectoryDefaultGroups is called inside
            updateRemoteUser(directory, remoteDirectory, remoteUser.getName(), remoteUser, tracker);

            // The user returned is the one read from the authoritative source, not the refreshed
            // local copy.
            return remoteUser;
        } catch (UserNotFoundException e) {
            // A missing user is an expected outcome and is only logged at debug level, without a
            // tracker entry.
            logger.debug("Remote user with <{}:{}> was not found in directory {}", new Object[] { findByAttributeName, findByAttributeValue, directory.getName() });
            return null;
        } catch (SyncRequiredException e) {
            // this needs to be handled further up
            throw e;
        } catch (Exception e) {
            // Any other failure, including a failed cache update, is recorded with its exception
            // and reported to the caller as null.
            tracker.add(logger, Level.ERROR, "Searching user <{}:{}> in remote directory {} failed", findByAttributeName, findByAttributeValue, directory.getName(), e);
            return null;
        }
    }

    /**
     * Updates the remote user in its directory and assigns the directory default groups.
     */
    private void updateRemoteUser(Directory directory, RemoteDirectory remoteDirectory, String userid, User remoteUser, AuthenticationTracker tracker)
            throws UserNotFoundException, OperationFailedException, SyncRequiredException {
        // Delegating directories copy the user from LDAP only when one of the two auto-create or
        // auto-update attributes is "true"; Boolean.parseBoolean treats a missing value as false.
        if (remoteDirectory instanceof DelegatedAuthenticationDirectory) {

            boolean createUserEnabled = Boolean.parseBoolean(remoteDirectory.getValue("crowd.delegated.directory.auto.create.user"));
            boolean updateUserEnabled = Boolean.parseBoolean(remoteDirectory.getValue("crowd.delegated.directory.auto.update.user"));

            logger.debug("{}: createUserEnabled: {}, updateUserEnabled: {}", directory.getId(), createUserEnabled, updateUserEnabled);

            if (createUserEnabled || updateUserEnabled) {
                DelegatedAuthenticationDirectory delegatingDirectory = (DelegatedAuthenticationDirectory) remoteDirectory;
                logger.debug("{}: Triggering LDAP update", directory.getId());
                // The copy comes first, then group assignment with always set to true, which
                // bypasses isAssignDirectoryDefaultGroups; memberships that already exist are
                // skipped there.
                delegatingDirectory.addOrUpdateLdapUser(userid);
                // add the user to the autoAddGroups of the directory if missing
                assignDirectoryDefaultGroups(remoteUser, directory, tracker, true);
            } else {
                tracker.add(logger, Level.DEBUG, "Not updating remote user in directory {}, neither crowd.delegated.directory.auto.create.user nor crowd.delegated.directory.auto.update.user is enabled", remoteDirectory.getDirectoryId());
            }
        } else if (remoteDirectory instanceof DbCachingRemoteDirectory) {
            DbCachingRemoteDirectory dbCachingRemoteDirectory = (DbCachingRemoteDirectory) remoteDirectory;
            if (logger.isDebugEnabled()) {
                logger.debug("Calling updateUserFromRemoteDirectory for {}", remoteDirectory);
            }
            try {
                // If this method is missing from the Crowd library at run time, the resulting
                // SyncRequiredException skips group assignment, and findRemoteUser passes it on
                // instead of returning null.
                dbCachingRemoteDirectory.updateUserFromRemoteDirectory(remoteUser);
            } catch (NoSuchMethodError e) {
                // updateUserFromRemoteDirectory is not available at runtime
                throw new SyncRequiredException(tracker);
            }
            // add the user to the autoAddGroups of the directory if missing
            assignDirectoryDefaultGroups(remoteUser, directory, tracker, true);
        } else {
            // Directories of any other class get neither a cache update nor default groups.
            logger.warn("Directory {} is of unexpected class {}, not triggering user copy or something like that", remoteDirectory.getDescriptiveName(), remoteDirectory.getClass().getName());
        }

    }

    /**
     * Updates the user from the remote directory, i.e. copies the user data into the local database.
     */
    @SuppressWarnings("unused")
    @Override
    public void updateRemoteUser(@Nonnull String userid, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker, boolean fetchRemoteDirectories, boolean triggerUpdateInCrowd) {

        // Unlike findRemoteUser, this path never assigns default groups and returns nothing; a
        // missing user is only logged, and other exceptions are logged and added to the tracker.
        logger.debug("updateRemoteUser is called");

        try {
            if (directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR && directory.getType() != DirectoryType.CROWD) {
                logger.debug("Not updating the remote user from directory of type {}", directory.getType());
                return;
            }

            if (!fetchRemoteDirectories) {
                tracker.add(logger, Level.INFO, "fetchRemoteDirectories is disabled, not updating the user from the remote directory {}", directory.getName());
                return;
            }

            // Crowd is notified here with no check on the attribute kind, because userid is later
            // passed to findUserByName as a username.
            if (triggerUpdateInCrowd) {
                // Also trigger the update in Crowd
                triggerUpdateInCrowd(userid, directory, tracker);
            }

            RemoteDirectory remoteDirectory = directoryInstanceLoader.getDirectory(directory);

            // For delegating directories only the LDAP copy is triggered, gated by the same two
            // attributes as in the private updateRemoteUser.
            if (remoteDirectory instanceof DelegatedAuthenticationDirectory) {
                logger.debug("This is a DELEGATING directory, calling addOrUpdateLdapUser for {}", userid);
                DelegatedAuthenticationDirectory delegatingDirectory = (DelegatedAuthenticationDirectory) remoteDirectory;
                boolean createUserEnabled = Boolean.parseBoolean(remoteDirectory.getValue("crowd.delegated.directory.auto.create.user"));
                boolean updateUserEnabled = Boolean.parseBoolean(remoteDirectory.getValue("crowd.delegated.directory.auto.update.user"));
                if (createUserEnabled || updateUserEnabled) {
                    logger.debug("{}: triggering LDAP update", delegatingDirectory.getDirectoryId());
                    delegatingDirectory.addOrUpdateLdapUser(userid);
                } else {
                    logger.debug("{} is not configured for user update, not triggering LDAP update", delegatingDirectory.getDirectoryId());
                }
            } else {

                // For a caching directory the user is read from the source behind the cache; any
                // other directory serves as its own source. The update is then applied on the
                // outer remoteDirectory.
                final RemoteDirectory authoritativeDirectory;
                if (remoteDirectory instanceof DbCachingRemoteDirectory) {
                    authoritativeDirectory = remoteDirectory.getAuthoritativeDirectory();
                } else {
                    authoritativeDirectory = remoteDirectory;
                }

                User user = authoritativeDirectory.findUserByName(userid);

                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Calling updateUserFromRemoteDirectory for {}", user);
                    }
                    // Called through the RemoteDirectory type for both caching and non-caching
                    // directories, so the NoSuchMethodError guard covers both.
                    remoteDirectory.updateUserFromRemoteDirectory(user);
                } catch (NoSuchMethodError e) {
                    // updateUserFromRemoteDirectory is not available at runtime
                    throw new SyncRequiredException(tracker);
                }
            }

        } catch (UserNotFoundException e) {
            // The message is logged only, not added to the tracker.
            logger.warn("Userid {} was not found in the remote directory", userid);
        } catch (Exception e) {
            logger.warn("updateRemoteUser failed", e);
            tracker.add(e);
        }
    }

    /**
     * The public entry passes always=false, so groups are added only when
     * isAssignDirectoryDefaultGroups agrees.
     */
    @Override
    public void assignDirectoryDefaultGroups(@Nonnull Principal principal, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker) {
        assignDirectoryDefaultGroups(principal, directory, tracker, false);
    }

    /**
     * Check whether the directory default groups have to be assigned, depending on the directory configuration and on whether this is the first login of the user.
     */
    private boolean isAssignDirectoryDefaultGroups(@Nonnull Principal principal, @Nonnull Directory directory) {

        // Through this check only CONNECTOR directories qualify; other types receive default
        // groups only through the always=true path after a cache update.
        if (!directory.getType().equals(DirectoryType.CONNECTOR)) {
            logger.debug("Directory {}: {} is not of type CONNECTOR, skipping group assignment", directory.getId(), directory.getName());
            return false;
        }

        // The value "true" adds groups on every login. A null value or "only_when_first_created"
        // adds them only when isFirstLogin is true. Any other value, such as "false", never adds
        // them here.
        String syncConfig = directory.getValue("crowd.sync.group.membership.after.successful.user.auth.enabled");
        boolean addEveryLogin = syncConfig != null && syncConfig.equals("true");
        if (addEveryLogin) {
            logger.debug("Directory {}: {} is configured to add groups on every login", directory.getId(), directory.getName());
            return true;
        } else {
            // this is configured as "on first login"
            boolean addFirst = syncConfig == null || syncConfig.equals("only_when_first_created");
            logger.debug("Directory {}: {} add groups on first login: {}", directory.getId(), directory.getName(), addFirst);
            boolean firstLogin = this.isFirstLogin(principal);
            logger.debug("Is first login for user {} in directory {}: {}", principal.getName(), directory.getName(), firstLogin);
            return addFirst && firstLogin;
        }

    }

    /**
     * Supplied by subclasses; its result decides assignment for directories configured to add
     * groups on first login only.
     */
    protected abstract boolean isFirstLogin(Principal remoteUser);

    /**
     * Splits the autoAddGroups attribute on "|" when one is present, otherwise on ","; "a|b,c"
     * gives [a, b,c] and "a, b" gives [a, " b"]. Entries are not trimmed, and the list from
     * Arrays.asList is fixed-size. An absent or blank value gives an empty list.
     */
    @Nonnull
    public static List<String> readAutoAddGroups(@Nonnull Directory directory) {

        String groupString = directory.getValue(AUTO_ADD_GROUPS_DIRECTORY_ATTRIBUTE);
        if (groupString != null && !groupString.trim().isEmpty()) {

            // TODO: Un-escape?
            final List<String> groupList;
            if (groupString.contains("|")) {
                groupList = Arrays.asList(groupString.split("\\|"));
            } else {
                groupList = Arrays.asList(groupString.split(","));
            }

            if (logger.isDebugEnabled()) {
                logger.debug("autoAddGroups for directory {} are {}", directory.getName(), String.join(",", groupList));
            }

            return groupList;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Adds the user to the autoAddGroups of the directory.
     */
    protected void assignDirectoryDefaultGroups(Principal principal, Directory directory, AuthenticationTracker tracker, boolean always) {

        // Internal directories are skipped even when always is true.
        if (directory.getType().equals(DirectoryType.INTERNAL)) {
            return;
        }

        if (!always && !isAssignDirectoryDefaultGroups(principal, directory)) {
            // Do not add the default group assignments on every login, but only when the remote directory
            // is configured for it
            tracker.add(logger, Level.DEBUG, "No need to add this user to the directory default groups");
            return;
        }

        try {
            // The user is resolved by name through CrowdService rather than looked up in the given
            // directory.
            com.atlassian.crowd.embedded.api.User user = crowdService.getUser(principal.getName());
            if (user == null) {
                tracker.add(logger, Level.WARNING, "User for principal {} is null, cannot add default directory groups", principal.getName());
                return;
            }

            List<String> autoAddGroups = readAutoAddGroups(directory);
            for (String groupName : autoAddGroups) {

                // skip empty entries of the group list
                if (groupName.trim().isEmpty()) {
                    logger.warn("groupName is empty, skipping");
                    continue;
                }

                // Names reach getGroup untrimmed, so " b" from "a, b" looks up a group name that
                // has a leading space.
                logger.trace("Checking whether user is member of {}", groupName);
                Group group = crowdService.getGroup(groupName);
                // Groups that do not exist are skipped without a log entry, as are groups the user
                // already belongs to.
                if (group == null || crowdService.isUserMemberOfGroup(user, group)) {
                    continue;
                }

                // A failure for one group is recorded, and the loop goes on with the next group.
                try {
                    if (crowdService.addUserToGroup(user, group)) {
                        logger.debug("added {} to group {}", user.getName(), group.getName());
                    }
                } catch (Exception groupException) {
                    tracker.add(logger, Level.ERROR, "Adding {} to group {} failed", user.getName(), group.getName(), groupException);
                    // do not return
                }

            }
        } catch (Exception e) {
            // Reached for failures outside the per-group handling, such as in getUser or getGroup;
            // the remaining groups are then not processed.
            tracker.add(logger, Level.WARNING, "Adding default directory groups failed, see ExceptionInfo");
            tracker.add(e);
        }

    }

    /**
     * Trigger updating the user in Crowd
     */
    @Override
    public void triggerUpdateInCrowd(@Nonnull String userid, @Nonnull Directory directory, AuthenticationTracker tracker) {
        // Only CROWD directories do anything. The notify endpoint is tried first, and the older
        // PUT is sent only when that endpoint answered 404.
        if (directory.getType() == DirectoryType.CROWD) {
            logger.debug("This is a CROWD-directory, triggering update there...");
            if (callNotifyRestEndpointInCrowd(userid, directory, tracker)) {
                // the notify endpoint was handled, no fallback needed
                return;
            }
            tracker.add(logger, Level.INFO, "Request to /notify on crowd server resulted in 404, trying the old method.");

            // callNotifyRestEndpointInCrowd returns false only after sending a request, so
            // crowd.server.url was non-empty by this point.
            String crowdServerUrl = directory.getAttributes().get("crowd.server.url");
            if (!crowdServerUrl.endsWith("/")) {
                crowdServerUrl += "/";
            }
            // The slash is added so the path joins cleanly; a URL ending in "crowd" becomes
            // "crowd/rest/...".
            String triggerUrl = crowdServerUrl + "rest/de.priritor.updateuserfromremotedirectory/1.0/";
            logger.debug("URL for triggering update is {}", triggerUrl);

            // The userid is sent as the plain-text body of a PUT.
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), userid);

            Request request = new Request.Builder().put(body).url(triggerUrl).build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                // Only 204 counts as expected; any other status is logged, never thrown.
                if (response.code() != 204) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Unexpected response code: {}, message: {}", response.code(), response.message());
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("HTTP response status is {}: {}", response.code(), response.message());
                }
            } catch (IOException ioexception) {
                // Not rethrowing the exception
                logger.warn("HTTP request to Crowd failed: ", ioexception);
            }

        }
    }

    /**
     * Calls the authentication notify REST endpoint of the Crowd server.
     * 
     * @return false if the endpoint responded with 404, true otherwise
     */
    public boolean callNotifyRestEndpointInCrowd(String userid, Directory directory, AuthenticationTracker tracker) {
        // Returns true whenever no fallback is wanted: on missing configuration, an unparsable
        // URL, success, non-404 errors and I/O failures. It returns false only for a 404 from the
        // server.
        Map<String, String> attributes = directory.getAttributes();
        String crowdUrlString = attributes.get("crowd.server.url");
        if (crowdUrlString == null || crowdUrlString.isEmpty()) {
            tracker.add(logger, Level.WARNING, "Directory attribute crowd.server.url is null or empty, skipping triggering " + PATH_TO_CROWD_NOTIFY);
            return true;
        }
        // The directory's application name and password authenticate the notify call with HTTP
        // Basic.
        String username = attributes.get("application.name");
        if (username == null || username.isEmpty()) {
            tracker.add(logger, Level.WARNING, "Directory attribute application.name is null or empty, skipping triggering " + PATH_TO_CROWD_NOTIFY);
            return true;
        }
        String password = attributes.get("application.password");
        if (password == null || password.isEmpty()) {
            tracker.add(logger, Level.WARNING, "Directory attribute application.password is null or empty, skipping triggering " + PATH_TO_CROWD_NOTIFY);
            return true;
        }

        HttpUrl crowdUrl = HttpUrl.parse(crowdUrlString);
        if (crowdUrl == null) {
            tracker.add(logger, Level.WARNING, "Parsing Crowd URL returned null, skipping triggering " + PATH_TO_CROWD_NOTIFY);
            return true;
        }

        // addPathSegments appends the relative path after any path already in the URL; a base
        // ending in "/crowd" becomes
        // "/crowd/rest/usermanagement/1/authentication/notify?username=u1", with HttpUrl encoding
        // the query value.
        crowdUrl = crowdUrl.newBuilder().addPathSegments(PATH_TO_CROWD_NOTIFY).addQueryParameter("username", userid).build();

        // The body is an empty JSON object; the user is sent only in the query string.
        Request request = new Request.Builder().header("Authorization", Credentials.basic(username, password)).header("Accept", "application/json").post(RequestBody.create(MediaType.get("application/json"), "{}")).url(crowdUrl).build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.code() == 404) {
                // Request to /notify resulted in 404
                return false;
            }
            if (!response.isSuccessful()) {
                ResponseBody body = response.body();
                // The body is read only for failed responses, so it can be included in the
                // warning.
                String bodyAsString = body == null ? "NULL" : body.string();
                tracker.add(logger, Level.WARNING, "Unexpected response triggering " + PATH_TO_CROWD_NOTIFY + " on Crowd: {}, {}", response.code(), bodyAsString);
            } else {
                tracker.add(logger, Level.DEBUG, "Triggering " + PATH_TO_CROWD_NOTIFY + " on Crowd was successful.");
            }

        } catch (IOException e) {
            // Not rethrowing
            logger.warn("HTTP request to notify Crowd failed: ", e);
        }
        // Connection failures and timeouts also reach this point, so they never lead to the
        // fallback PUT.
        return true;

    }
}
