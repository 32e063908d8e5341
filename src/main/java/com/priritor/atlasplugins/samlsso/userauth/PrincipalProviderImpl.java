/*
 * Works out which user account to log in after an identity provider has authenticated someone,
 * optionally creating, updating or re-enabling that account along the way. providePrincipal drives
 * the whole flow: it loads the IdP configuration, optionally syncs the user through a User Sync
 * connector, derives a user id from the login attributes, and looks that id up in the directory.
 * If the lookup finds nothing, the connector's principal is the fallback. For SAML IdP
 * configurations it then creates the user or updates it from transformed attributes, and finally
 * reactivates the account if that is enabled. The AuthenticationTracker passed to each step
 * collects every intermediate result. The modified flag is OR-ed across steps, so any step that
 * changed an active user marks the login as modified.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.UnexpectedAtlasUserResultException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.PluginProperties;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Provides the principal for the final login step
 */
@Component
@ExportAsService(PrincipalProvider.class)
public class PrincipalProviderImpl implements PrincipalProvider {

    /**
     * Technical logger; most messages go through tracker.add, which is handed this logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(PrincipalProviderImpl.class);

    /**
     * Key under which the sdCustomer flag is added to the login attributes, as the string "true"
     * or "false", before the SAML attribute transformers run, so transformers can read it.
     */
    public static final String ATTRIBUTE_SD_CUSTOMER = "ATTR_SD_CUSTOMER";

    /**
     * Supplies the per-IdP running configuration and the global directory lookup flags.
     */
    private final RunningConfiguration pluginConfiguration;
    /**
     * Checked separately before the connector sync and before the SAML update; in read-only mode
     * both are skipped.
     */
    private final ReadOnlyModeDetector readOnlyModeDetector;

    /**
     * Reads, creates and updates host users; used for reactivation and for the SAML create and
     * update.
     */
    private final AtlasUserAdapter atlasUserAdapter;

    /**
     * Runs the connector-based single-user sync in updateFromConnector.
     */
    private final UserSyncService userSyncService;

    /**
     * Finds the existing principal by the configured lookup attribute.
     */
    private final DirectoryAdapter directoryAdapter;

    private final XsrfCheckAvoider xsrfCheckAvoider;

    /**
     * Used by isSAMLUser to tell SSO-managed users apart and to migrate the legacy marker.
     */
    private final SamlUserMigrator samlUserMigrator;

    /**
     * Global switch for connector updates. It is fixed at construction, so a change to the
     * property only takes effect in a new instance.
     */
    private final boolean enableUsersync;

    /*
     * All messages in this logger are on DEBUG-level.
     * Activate the logger on debug to see "business" data like which user
     * was created, updated or re-activated.
     */
    private static final Logger customLoginLogger = LoggerFactory.getLogger("com.priritor.atlasplugins.samlsso.userauth.CustomLoginLogger");

    /**
     * Injection constructor; all collaborators are stored as given, and only enableUsersync is
     * derived.
     */
    @Inject
    public PrincipalProviderImpl(@Nonnull RunningConfiguration pluginConfiguration, @Nonnull ReadOnlyModeDetector readOnlyModeDetector, @Nonnull AtlasUserAdapter atlasUserAdapter,
                                 @Nonnull UserSyncService userSyncService, @Nonnull DirectoryAdapter directoryAdapter, @Nonnull XsrfCheckAvoider xsrfCheckAvoider,
                                 @Nonnull SamlUserMigrator samlUserMigrator) {
        this.pluginConfiguration = pluginConfiguration;
        this.readOnlyModeDetector = readOnlyModeDetector;
        this.atlasUserAdapter = atlasUserAdapter;
        // Boolean.parseBoolean yields true only for "true" in any letter case; a missing (null) or
        // other value turns connector updates off.
        this.enableUsersync = Boolean.parseBoolean(PluginProperties.get("enableUserSync"));
        this.userSyncService = userSyncService;
        this.directoryAdapter = directoryAdapter;
        this.xsrfCheckAvoider = xsrfCheckAvoider;
        this.samlUserMigrator = samlUserMigrator;
    }

    /**
     * Method to determine the Principal of the Atlassian-Product.
     *
     * @param loginInformation containing the information required to determine for example the to be used userid
     * @param sdCustomer is the user a SD-Customer
     * @return the found principal and if there was an update or reactivation of the user
     * @param tracker for logging
     * @throws SamlAuthenticationException in case of missing information or processing problems
     */
    @Override    @Nonnull
    public PrincipalAndModified providePrincipal(@Nonnull final LoginInformation loginInformation,
            final boolean sdCustomer, @Nonnull final AuthenticationTracker tracker)
            throws SamlAuthenticationException {

        // Progress entries mark each phase, so the tracker shows where a failed login stopped.
        ProgressLogger.log("Trying to load user", tracker);

        // Without an IdP configuration nothing can be looked up, so the login fails before any
        // user is read or written.
        final CommonRunningIdpConfiguration idpConfig = pluginConfiguration.getRunningIdpConfiguration(loginInformation.getIdp());
        if (idpConfig == null) {
            throw new UserPreparationException("no config found for IdP " + loginInformation.getIdp(), tracker);
        }

        // All three conditions must hold: the global flag, an update method of CONNECTOR or
        // CONNECTORANDSAML, and a connector other than "None". For example, CONNECTORANDSAML with
        // connector "None" gives false.
        final boolean updateFromConnector =
                enableUsersync && (idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.CONNECTOR
                                || idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) && !idpConfig.getUserSyncConnector().equals("None");

        // The connector sync runs before the directory lookup. Its principal is kept as a fallback
        // for when the lookup finds nothing, and it may be null.
        final PrincipalAndModified principalAndModifiedFromConnector = updateWithUserSync(loginInformation, tracker, idpConfig, updateFromConnector);

        // Only a connector result that modified an active user starts the modified flag as true.
        boolean modified = (principalAndModifiedFromConnector != null && principalAndModifiedFromConnector.isModifiedAndActive());

        String userIdFromIdP = null;
        //possibly updated or loaded with this
        Principal principalForLogin = null;

        // A failed user-id extraction is not fatal here. userIdFromIdP stays null, the directory
        // lookup is skipped, and the login can still go on with the connector's principal.
        try {
            userIdFromIdP = extractUserIdFromIdp(loginInformation, tracker, idpConfig);
        } catch (SamlAuthenticationException e) {
            //the user may still come from the User Sync update
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "Could not find user from logininformation. This can indicate a faulty configuration. See the following exception: {}", e.getMessage());
        }

        // The lookup uses the IdP's configured find-by attribute plus the two global flags for
        // remote fetching and triggering directory updates.
        if (userIdFromIdP != null) {
            ProgressLogger.log("Trying to find user in Directory", tracker);
            principalForLogin = directoryAdapter.findUser(idpConfig.getFindByAttributeName(), userIdFromIdP, tracker, pluginConfiguration.isFetchFromRemoteDirectory(), pluginConfiguration.isTriggerUpdateOnCrowdDirectories());
            ProgressLogger.log("Done finding user", tracker);
        }

        // Only reached when the directory did not yield a user. The connector's principal is used
        // instead, and the case is reported at ERROR level.
        if (principalForLogin == null && principalAndModifiedFromConnector != null) {
            /*
             * Could not find existing principal, but had a successful User Sync
             * update
             */
            principalForLogin = principalAndModifiedFromConnector.getPrincipal();
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "Could not find user, but had a successful User Sync update. Please note, with a future version of SAML SSO login will fail. Please see https://wiki.vendor.example/go/userNotFoundButUserSyncSuccess for more information.");
        }

        PrincipalAndModified principalAndModifiedFromSAMLUpdate = null;

        // Only SAML IdP configurations get the creation check and the attribute update. Other
        // configuration types go straight to reactivation and can return a null principal.
        if (idpConfig instanceof SamlRunningIdPConfiguration) {
            final SamlRunningIdPConfiguration samlRunning = (SamlRunningIdPConfiguration) idpConfig;

            // With no user found and creation disabled there is nothing to log in as, so the login
            // is aborted. userIdFromIdP may itself be null in this message.
            if (principalForLogin == null && !samlRunning.isEnableUserCreation()) {
                /*
                 * We failed to find an existing user and creation is disabled
                 * -> abort
                 */
                if (customLoginLogger.isDebugEnabled()) {
                    // Business-level log; it goes to the separate customLoginLogger and only at
                    // DEBUG.
                    customLoginLogger.debug("Failed SSO login for user: {} tracker={}", userIdFromIdP, tracker.getTrackerId());
                }
                String errorMessage = Utils.createAuthenticationErrorMessage( tracker, userIdFromIdP, samlRunning );
                throw new SamlAuthenticationException(errorMessage, tracker);
            }

            //update from SAML-attributes
            if (readOnlyModeDetector.isReadOnlyMode()) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                        "User-update from SAML-attributes is disabled in read-only-mode");
            } else if (idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.SAML || idpConfig.getUserUpdateMethod() == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
                // The current modified value is passed in, so the SAML result's flag already
                // includes connector changes.
                principalAndModifiedFromSAMLUpdate = updateFromSaml(samlRunning, loginInformation, userIdFromIdP, sdCustomer, principalForLogin, modified, tracker);
            }
        }

        // A principal from the SAML create or update replaces the earlier one, because it reflects
        // the latest state of the account.
        if (principalAndModifiedFromSAMLUpdate != null && principalAndModifiedFromSAMLUpdate.getPrincipal() != null) {
            principalForLogin = principalAndModifiedFromSAMLUpdate.getPrincipal();
            modified = modified || principalAndModifiedFromSAMLUpdate.isModifiedAndActive();
        }

        //activate user if needed
        if (principalForLogin != null && idpConfig.isEnableUserReactivation()) {
            final boolean modifiedAndActive = enableUser(principalForLogin.getName(), tracker);
            modified = modified || modifiedAndActive;

            if (modifiedAndActive && customLoginLogger.isDebugEnabled()) {
                customLoginLogger.debug("Re-activating Account during SSO login for user: {} tracker={}",
                        principalForLogin.getName(), tracker.getTrackerId());
            }
        }

        // The principal can be null here, e.g. for a non-SAML IdP where neither the lookup nor the
        // connector found a user.
        return new PrincipalAndModified(principalForLogin, modified);
    }

    /**
     * Wraps the connector sync with the read-only and enablement checks. It returns null whenever
     * no usable connector result exists.
     */
    @Nullable
    private PrincipalAndModified updateWithUserSync(@Nonnull LoginInformation loginInformation,
                                                    @Nonnull AuthenticationTracker tracker,
                                                    CommonRunningIdpConfiguration commonRunningIdpConfiguration,
                                                    boolean updateFromConnector)
            throws SamlAuthenticationException {

        //username found in the user-sync with the usersync-lookup-attribute
        PrincipalAndModified principalAndModifiedFromConnector = null;
        // Called on every login, before the read-only and enablement checks, whatever branch
        // follows.
        xsrfCheckAvoider.avoidXsrfCheck();
        // Read-only mode takes precedence over updateFromConnector: the sync is skipped with a
        // warning even when it is enabled.
        if (readOnlyModeDetector.isReadOnlyMode()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                    "Usersync-Lookup is disabled in read-only mode");
        } else if (updateFromConnector) {
            ProgressLogger.log("Updating user from connector", tracker);
            principalAndModifiedFromConnector = updateFromConnector( commonRunningIdpConfiguration, loginInformation, tracker);
        } else {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG,
                    "Updating from Usersync is disabled");
        }
        // Null when read-only, when disabled, or when updateFromConnector itself gave up.
        return principalAndModifiedFromConnector;
    }

    /**
     * Returns the first value of the user-lookup transformation. It throws when the transformer
     * fails, drops the user or yields no value; providePrincipal catches these.
     */
    @Nonnull
    private String extractUserIdFromIdp(@Nonnull LoginInformation loginInformation,
            @Nonnull AuthenticationTracker tracker, CommonRunningIdpConfiguration samlRunningIdPConfiguration)
            throws SamlAuthenticationException {
        AttributeTransformationResult userLookupTransformationResult;
        try {
            // The transformer works on StructuredData built from the raw login attributes, without
            // the SD customer flag added later.
            userLookupTransformationResult = samlRunningIdPConfiguration.getUserLookUpTransformer()
                    .transform(StructuredData.create(loginInformation.getAttributes()));
        } catch (final TransformationFailedException e) {
            throw new SamlAuthenticationException("Transformation for user-lookup-attribute failed", e, tracker);
        }

        // The result is stored on the tracker before the drop check, so a dropped lookup is still
        // visible there.
        tracker.setUserLookupTransformerResult(userLookupTransformationResult);

        // Here isDrop alone is enough to reject the user; the transformer's message is used when
        // present, otherwise a default.
        if (userLookupTransformationResult.isDrop()) {
            String message = userLookupTransformationResult.getMessage();
            if (message == null) {
                message = "User was dropped during transformation";
            }
            throw new SamlAuthenticationException(message, tracker);
        }

        //we search for username in the provided userAttribute
        final String userIdFromIdP = userLookupTransformationResult.getFirstValue();

        if (userIdFromIdP == null) {
            throw new SamlAuthenticationException("Could not resolve userid from loginInformation", tracker);
        }

        // The tracker's user id is set only once a value has been resolved.
        tracker.setUserId(userIdFromIdP);

        return userIdFromIdP;
    }

    /**
     *
     * @param userid
     *            the to be checked user on
     * @return true if the user was disabled before and now enabled, false if
     *         user was enabled before
     */
    public boolean enableUser(@Nonnull String userid, @Nonnull AuthenticationTracker tracker) {
        // Looks the user up by ATTR_NAME equal to the principal name. Only the first unique match
        // is considered.
        final AtlasUserReference atlasUserReference = AtlasUserReference.create("ATTR_NAME", userid, -1L);
        final AtlasUserResult searchResult = atlasUserAdapter.readFirstUniqueUser(atlasUserReference);

        final Optional<AtlasUser> resultingUser = searchResult.getResultingUser();

        if (resultingUser.isPresent()) {
            final AtlasUser foundUser = resultingUser.get();
            // Only an inactive user is updated. The update carries just the found reference and
            // active=true, so no other attribute is sent.
            if (!foundUser.isActive()) {
                final AtlasUser userToEnable = AtlasUser.builder().findBy( foundUser.getReference() ).active( true )
                        .build();
                final AtlasUserResult enableResult = atlasUserAdapter.update(userToEnable);
                // True is returned only when the update did not fail and reports a modification.
                // That is the single path that also flags the tracker as having activated a user.
                if (enableResult.getOperation() != AtlasUserResult.Operation.FAILED) {
                    if (enableResult.isModified()) {
                        //user was changed
                        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Enabled user {}", foundUser.getName());
                        tracker.setActivatedUser(true);
                        return true;
                    }
                    //User was not modified
                    return false;
                }
                //User-Update failed
                String messages = String.join(" / ", enableResult.getMessages().orElse(Collections.singletonList("no message available")));
                // A failed enable is logged with all adapter messages joined by " / ", or "no
                // message available", and counts as no change.
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Enabling user {} failed: {}", foundUser.getName(), messages);
                return false;
            }
            //user is already active
            return false;
        }
        // No matching user means nothing to enable; this returns false without logging.
        return false;
    }

    /**
     * Check if the user is a SSO user and migrate legacy SSO users to the
     * crowd attribute if required
     *
     * @param userid
     *            User to be checked
     *
     * @return true of the user is a SSO user (even if he was not login in the
     *         past)
     *
     */
    public boolean isSAMLUser(@Nonnull String userid) {
        // The current marker is checked first; a user that already has it never touches the legacy
        // path.
        boolean isCrowdSamlUser = samlUserMigrator.isCrowdSamlUser(userid);

        if (isCrowdSamlUser) {
            return true;
        }

        // Only consulted when the current marker is absent.
        boolean isLegacySamlUser = samlUserMigrator.isLegacySamlUser(userid);

        if (isLegacySamlUser) {
            // Has a side effect: a legacy user is migrated on this check, so later calls for the
            // same user succeed in the first branch.
            samlUserMigrator.migrateToCrowdAttribute(userid);
            return true;
        }

        return false;
    }

    /**
     * update the user with data from the customer's service
     *
     * @param idpConfiguration
     *            to find the lookup-key and connector
     * @param loginInformation
     *            required for looking up information
     * @param tracker for logging
     * @return the found Principal and a flag if the user was updated or
     *         re-activated
     * @throws SamlAuthenticationException
     *             in case of transformation problems and missing information
     */
    @Nullable
    public PrincipalAndModified updateFromConnector(
            CommonRunningIdpConfiguration idpConfiguration,
            LoginInformation loginInformation,
            AuthenticationTracker tracker) throws SamlAuthenticationException {
        // Unlike extractUserIdFromIdp, a failing lookup transformation here is logged and returns
        // null instead of aborting. Login then continues without a connector update.
        AttributeTransformationResult userSyncLookupTransformerResult;
        try {
            userSyncLookupTransformerResult = idpConfiguration.getUserSyncLookupTransformer()
                    .transform(StructuredData.create(loginInformation.getAttributes()));
        } catch (final TransformationFailedException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Transformation for User Sync lookup-attribute failed: " + e.getMessage());
            tracker.add(e);
            return null;
        }

        tracker.setConnectorLookupTransformerResult(userSyncLookupTransformerResult);

        // The value is read before the drop check, but it is only used if the result was not
        // dropped entirely.
        final String connectorLookupAttributeValue = userSyncLookupTransformerResult.getFirstValue();

        // isDropAll aborts the whole login with the transformer's message or a default, while a
        // missing value below only skips the connector.
        if (userSyncLookupTransformerResult.isDropAll()) {
            String message = userSyncLookupTransformerResult.getMessage();
            if (message == null) {
                message = "User was dropped in User Sync lookup transformation";
            }
            throw new SamlAuthenticationException(message, tracker);
        }

        // No lookup value means the connector cannot be queried; this is logged and treated as no
        // connector result.
        if (connectorLookupAttributeValue == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not resolve value for connector-lookup");
            return null;
        }

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Searching user in connector with attribute {}", connectorLookupAttributeValue);

        final Map<String, Set<String>> attributesToOverride = new HashMap<>();

        // When the connector may not change the active state, it is told to ignore it exactly when
        // reactivation is disabled. Reactivation enabled gives "false" and disabled gives "true";
        // when changing is allowed, no override is added.
        if (!idpConfiguration.isAllowChangingActiveStateOnConnectorUpdate()) {
            attributesToOverride.put("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE",
                    Collections.singleton(String.valueOf(!idpConfiguration.isEnableUserReactivation())));
        }

        // The full login attributes go along with the lookup value, so the sync can use them.
        final MapStructuredData attributeMap = StructuredData
                .create(loginInformation.getAttributes()).asMap();

        final SyncSingleUserResult syncSingleUserResult;
        try {
            // The lookup value identifies the user in the named connector; attributesToOverride
            // carries the active-state override built above.
            syncSingleUserResult = userSyncService.syncSingleUser(connectorLookupAttributeValue, attributeMap, attributesToOverride,
                    idpConfiguration.getUserSyncConnector(), false);
        } catch (ConnectorNotFoundException | ConnectorNotAvailableException | ConfigurationFailedException | ConnectorFactoryNotAvailableException e) {
            //missing connector -> abort
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Updating user from connector failed: " + e.getMessage());
            tracker.add(e);
            return null;
        }

        // Stored before the null check, so the tracker may receive null here.
        tracker.setUpdateFromConnectorResult(syncSingleUserResult);

        // hasActivatedUser treats a null result as not activated, so calling it before the null
        // check is harmless.
        if (hasActivatedUser(syncSingleUserResult)) {
            tracker.setActivatedUser(true);
        }

        if (syncSingleUserResult != null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "SyncSingleUserResult has status {}", syncSingleUserResult.getStatus());
        } else {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Updating user from connector returned no result");
            return null;
        }

        // A dropAll over the sync's transformations aborts the login. The message comes from the
        // first individual result, in map iteration order, that is itself dropAll and has a
        // message; otherwise a generic one is used.
        final TransformationResults transformationResults = syncSingleUserResult.getTransformationResults();
        if (transformationResults != null && transformationResults.isDropAll()) {
            //User was dropped during transformation
            for (final AttributeTransformationResult currentResult : transformationResults.getAttributeTransformationResults().values()) {
                if (currentResult.isDropAll() && currentResult.getMessage() != null) {
                    throw new SamlAuthenticationException(currentResult.getMessage(), tracker);
                }
            }
            //could not find suitable message -> throw an exception with a generic message
            throw new SamlAuthenticationException("User was dropped during Attribute-Transformation", tracker);
        }

        // A sync result without a user result, e.g. when the connector decided nothing, yields
        // null; the full result is only dumped at DEBUG.
        final AtlasUserResult result = syncSingleUserResult.getAtlasUserResult();

        if (result == null) {
            //SyncSingleUserResult has no AtlasUserResult
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "SyncSingleUserResult contained no AtlasUserResult");
            if (logger.isDebugEnabled()) {
                logger.debug("SyncSingleUserResult: {} ", Utils.asJsonString(syncSingleUserResult));
            }
            return null;
        }

        final Optional<AtlasUser> optionalResultingUser = result.getResultingUser();

        // A FAILED operation or a missing resulting user is an error with the joined messages, or
        // "undefined error", and gives null.
        if (result.getOperation() == AtlasUserResult.Operation.FAILED || !optionalResultingUser.isPresent()) {
            //User-sync failed
            String messages = String.join(" / ", result.getMessages().orElse(Collections.singletonList("undefined error")));
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Updating user from connector failed, result was not SUCCESS or resulting user was not present: {}", messages);
            return null;
        }

        final AtlasUser resultingUser = optionalResultingUser.get();

        // Repeats the tracker updates on the success path with the same result object as above.
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "syncSingleUser was successful: {}", result.getOperation());
        tracker.setUpdateFromConnectorResult(syncSingleUserResult);

        if (hasActivatedUser(syncSingleUserResult)) {
            tracker.setActivatedUser(true);
        }

        //only a modified and active user counts as modified
        final boolean isModifiedAndActive = result.isModified() && resultingUser.isActive();
        // The AtlasUser itself serves as the Principal.
        return new PrincipalAndModified(resultingUser, isModifiedAndActive);
    }

    /**
     * Create/Update saml-user in Atlassian-System
     *
     * @param loginInformation
     *            to fetch transformation-attributes
     * @param useridFromIdp
     *            the userid sent by the IdP
     * @param sdCustomer
     *            customer an Service Desk-customer
     * @param principalForLogin
     *            principal from userlookUp, maybe null if nothing was found
     * @param alreadyModified
     *            if the user was updated before
     * @param tracker for logging
     *
     * @return the found Principal and if an update or reactivation was
     *         performed
     * @throws SamlAuthenticationException
     *             in case of configuration errors or general problems
     */
    public PrincipalAndModified updateFromSaml(final SamlRunningIdPConfiguration idpConfiguration,
            final LoginInformation loginInformation, final String useridFromIdp, boolean sdCustomer,
            Principal principalForLogin, boolean alreadyModified, AuthenticationTracker tracker) throws SamlAuthenticationException {

        // Builds one user from every configured attribute transformer. It then creates the user
        // when principalForLogin is null, or updates it otherwise, and returns the adapter's
        // resulting user.
        ProgressLogger.log("Starting user update from SAML-attributes", tracker);
        //transform attributes
        final StructuredData attributes = StructuredData.create( loginInformation.getAttributes() );

        //add the SD-customer-attribute
        attributes.put( ATTRIBUTE_SD_CUSTOMER, Collections.singletonList( String.valueOf( sdCustomer ) ) );

        final AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();

        //Map to save all transformation-results in the tracker
        final Map<String, AttributeTransformationResult> transformerResultMap = new HashMap<>();

        // Each map key is the user attribute that the transformer's values are written to on the
        // builder.
        for (final Map.Entry<String, AttributeTransformer> transformationEntry : idpConfiguration.getAttributeTransformerMap()
                .entrySet()) {
            try {
                //do transformation
                //use a new copy of the attributes to prevent side effects between transformers
                final AttributeTransformationResult transformerResult = transformationEntry.getValue()
                        .transform( StructuredData.create(attributes) );
                transformerResultMap.put(transformationEntry.getKey(), transformerResult);

                if (logger.isDebugEnabled()) {
                    logger.debug("Transformed {} to {}", transformationEntry.getKey(), Utils.asJsonString(transformerResult));
                }

                // isDropAll aborts the whole login, whereas a plain isDrop only leaves that one
                // attribute off the user.
                if (transformerResult.isDropAll()) {
                    String message = "User was dropped during transformation";
                    if (transformerResult.getMessage() != null) {
                        message = transformerResult.getMessage();
                    }
                    throw new SamlAuthenticationException(message, tracker);
                }

                if (!transformerResult.isDrop()) {
                    atlasUserBuilder.with(transformationEntry.getKey(), transformerResult.getValues());
                }
            } catch (final TransformationFailedException e) {
                // Wraps the transformer failure and names the attribute key, so the failing
                // transformer can be identified.
                throw new SamlAuthenticationException("Transforming attribute " + transformationEntry.getKey() + " failed", e, tracker);
            }
        }

        // Stored only after every transformer has passed; an abort above leaves the tracker
        // without these results.
        tracker.setAttributeTransformerResults( transformerResultMap );

        // Default groups are merged with any transformed ATTR_GROUPS through a set, which removes
        // duplicates. For example, transformed {a,b} plus defaults {b,c} gives {a,b,c}.
        if (sdCustomer) {
            if (!idpConfiguration.getDefaultSDCustomerGroups().isEmpty()) {
                final Set<String> combinedGroups = new HashSet<>();
                atlasUserBuilder.get( "ATTR_GROUPS" ).ifPresent(combinedGroups::addAll);
                combinedGroups.addAll( idpConfiguration.getDefaultSDCustomerGroups() );
                atlasUserBuilder.with( "ATTR_GROUPS", combinedGroups );
            }
        } else {
            // Same merge for regular users with their own default groups.
            if (!idpConfiguration.getDefaultUserGroups().isEmpty()) {
                final Set<String> combinedGroups = new HashSet<>();
                atlasUserBuilder.get( "ATTR_GROUPS" ).ifPresent(combinedGroups::addAll);
                combinedGroups.addAll( idpConfiguration.getDefaultUserGroups() );
                atlasUserBuilder.with( "ATTR_GROUPS", combinedGroups );
            }
            // Regular users never get organization values; only SD customers keep
            // JIRA.ATTR_ORGANIZATIONS.
            atlasUserBuilder.without("JIRA.ATTR_ORGANIZATIONS");
        }

        // Set on every create and update, so the configured choice on creating missing groups
        // always reaches the adapter.
        atlasUserBuilder.with( "ATTR_IS_CREATE_GROUPS", idpConfiguration.isAddNonExistingGroups() );

        if (idpConfiguration.isAddNonExistingOrganizations()) {
            atlasUserBuilder.with("JIRA.ATTR_ORGANIZATIONS_CREATE", true);
        }

        final AtlasUserResult result;

        // No existing principal: the new user is located by the IdP's find-by attribute and IdP
        // user id, and placed in the configured directory.
        if (principalForLogin == null) {
            //the user does not exist -> create it
            ProgressLogger.log("Creating new user", tracker);

            // A new user is always marked CREATED_BY_SAML and keeps its groups, so nothing is
            // removed on creation.
            AtlasUser atlasUser = atlasUserBuilder
            		            .findBy( idpConfiguration.getFindByAttributeName(), useridFromIdp )
                    .in( idpConfiguration.getDirectoryIdForNewUsers() )
                    .with( "CREATED_BY_SAML", true )
                    .with( "ATTR_IS_KEEP_GROUPS", true )
                    .build();

            result = atlasUserAdapter.create( atlasUser );
            // The create must succeed and return a user; otherwise the JSON result is logged at
            // WARN and the login fails.
            if (result.getOperation() == AtlasUserResult.Operation.FAILED || !result.getResultingUser().isPresent()) {
                if (logger.isWarnEnabled()) {
                    logger.warn(Utils.asJsonString(result));
                }
                throw new UnexpectedAtlasUserResultException(result, tracker);
            }
            principalForLogin = result.getResultingUser().get();
            if (customLoginLogger.isDebugEnabled()) {
                customLoginLogger.debug("Creating Account during SSO login for user: {} tracker={}", principalForLogin.getName(), tracker.getTrackerId());
            }
        } else {
            //the user exists

            final String userid = principalForLogin.getName();

            // An existing user that is not SSO-managed is left untouched unless updateExisting is
            // set. The principal is returned with the incoming modified flag, and reactivation can
            // still happen in the caller.
            if (!isSAMLUser( userid ) && !idpConfiguration.isUpdateExisting()) {
                //the user was not created by SAML SSO earlier
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Not updating existing user {}", userid);
                return new PrincipalAndModified( principalForLogin, alreadyModified );
            }

            // The user is read again by ATTR_NAME to get its reference and admin status for the
            // checks below.
            final AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser( AtlasUserReference.create("ATTR_NAME", principalForLogin.getName(), -1L));

            if (readResult.getOperation() == AtlasUserResult.Operation.FAILED || !readResult.getResultingUser().isPresent()) {
                throw new UnexpectedAtlasUserResultException( "Loading user " + principalForLogin.getName() + " failed",
                        readResult, tracker);
            }

            final AtlasUser existingUser = readResult.getResultingUser().get();

            // Groups are removed only when all three hold: the user is SSO-managed, is not an
            // admin or sysadmin, and removeFromGroups is on. In every other case
            // ATTR_IS_KEEP_GROUPS is set.
            if (!isSAMLUser( userid ) || existingUser.isAdminOrSysAdmin() || !idpConfiguration.isRemoveFromGroups()) {
                atlasUserBuilder.with( "ATTR_IS_KEEP_GROUPS", true );
            }

            // The SAML update never changes the active state; reactivation is done only through
            // enableUser.
            atlasUserBuilder.without( "ATTR_ACTIVE" );

            // With renaming enabled, the transformed ATTR_NAME becomes ATTR_NEW_NAME, which
            // carries the rename.
            if (idpConfiguration.isEnableUserRenaming()) {
                atlasUserBuilder.get( "ATTR_NAME" ).ifPresent( strings -> atlasUserBuilder.with( "ATTR_NEW_NAME", strings ) );
            }

            // ATTR_NAME is removed on every update, so a name change can only happen through
            // ATTR_NEW_NAME above.
            atlasUserBuilder.without( "ATTR_NAME" );

            // The update is located by the existing user's reference rather than by any
            // transformed attribute.
            final AtlasUser userToUpdate = atlasUserBuilder
                    .findBy( existingUser.getReference() )
                    .build();

            ProgressLogger.log("Updating user", tracker);

            result = atlasUserAdapter.update( userToUpdate );
        }

        // Recorded before the failure check, so a failed update is still visible on the tracker.
        tracker.setUpdateFromSAMLResult(result);

        if (hasActivatedUser(result)) {
            tracker.setActivatedUser(true);
        }

        // Combines the incoming flag with this create or update; unlike the connector path, it is
        // not restricted to active users.
        boolean modified = alreadyModified || result.isModified();

        // On the update path this is the only check; a failed update or a missing user aborts the
        // login.
        if (result.getOperation() == AtlasUserResult.Operation.FAILED || !result.getResultingUser().isPresent()) {
            throw new UnexpectedAtlasUserResultException(result, tracker);
        }

        return new PrincipalAndModified(result.getResultingUser().get(), modified);
    }

    /**
     * Check if the update really enabled an AtlasUser.
     *
     * <p>For example, if a user is set inactive and update with AtlasUserAdapter.update the
     * result will contain the updated and now inactive user. The method would return false.
     *
     * @param result resulting result of an update or create
     * @return true if result contains an activated user. False otherwise.
     */
    public static boolean hasActivatedUser(@Nullable final AtlasUserResult result) {
        // No result means no activation.
        if (result == null) {
            return false;
        }
        // A missing user counts as inactive. For a newly created active user, initial is empty
        // (false) and resulting is active (true), so it counts as activated.
        final boolean resultingUserActive = result.getResultingUser().map(AtlasUser::isActive).orElse(false);
        final boolean initialUserActive = result.getInitialUser().map(AtlasUser::isActive).orElse(false);
        return resultingUserActive && !initialUserActive;
    }

    /**
     * Check if the user operation enabled an AtlasUser.
     *
     * @see #hasActivatedUser(AtlasUserResult)
     *
     * @param result resulting result of user sync
     * @return true if result contains an activated user. False otherwise.
     */
    public static boolean hasActivatedUser(@Nullable final SyncSingleUserResult result) {
        // Delegates to the user result inside the sync result; a null sync result or null inner
        // result gives false.
        if (result == null) {
            return false;
        }
        return hasActivatedUser(result.getAtlasUserResult());
    }
}
