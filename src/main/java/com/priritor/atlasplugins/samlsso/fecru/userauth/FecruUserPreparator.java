/*
 * Prepares the user for login by only looking up an existing trusted login by user ID. It never
 * creates, reactivates, updates, regroups or assigns organizations, whatever the passed flags say.
 * On success it returns that login as the principal, marked as not modified. Otherwise it returns
 * null, which covers both an unknown user and any exception.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.cenqua.fisheye.user.UserLogin;
import com.cenqua.fisheye.user.UserManager;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractUserPreparator;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.UserPreparationException;
import com.priritor.samlwrapper.api.LoginInformation;

import java.security.Principal;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruUserPreparator extends AbstractUserPreparator {
    private final static Logger logger = LoggerFactory.getLogger(FecruUserPreparator.class);

    private final UserManager userManager;

    @Autowired
    public FecruUserPreparator(PluginConfiguration pluginConfiguration, @FecruImport("fecruUserManager") UserManager userManager, ReadOnlyModeDetector readOnlyModeDetector) {
        super(pluginConfiguration, readOnlyModeDetector);
        this.userManager = userManager;
    }

    @Override
    public PrincipalAndModified doPrepareUser(Principal principal, String userid, String fullName, String emailAddress, Collection<String> groups, boolean enableUserCreation, boolean enableUserReactivation, boolean updateExisting, boolean removeFromGroups, boolean addNonExistingGroups, long directoryId, boolean sdCustomer, Collection<String> organizations, boolean createUnknownOrganizations, LoginInformation loginInformation, AuthenticationTracker tracker) throws UserPreparationException {
        try {
            // The lookup uses the userid argument, not the principal's name, and uses the
            // single-argument overload.
            final UserLogin userLogin = userManager.createTrustedUserLogin(userid);
            if (userLogin == null) {
                // A missing user gives null even when enableUserCreation is true, since no user is
                // ever created here.
                return null;
            }
            // The tracker records that no update happened, matching modified = false below.
            tracker.setUpdatedUser(false);
            PrincipalAndModified principalAndModified = new PrincipalAndModified();
            principalAndModified.principal = userLogin;
            principalAndModified.modified = false;
            return principalAndModified;
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller cannot tell a lookup error from
            // an unknown user.
            logger.warn("An error occured while fetching the remote user:", e);
            return null;
        }
    }

}
