/*
 * Decides whether a Jira user was created by the legacy SAML single sign-on. It first checks a
 * boolean user preference, then falls back to a Crowd user attribute with the same key. The user
 * manager resolves the name to an application user, which both lookups depend on.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraSamlUserMigrator extends AbstractSamlUserMigrator {
    private static final Logger logger = LoggerFactory.getLogger(JiraSamlUserMigrator.class);

    private final UserPreferencesManager userPreferencesManager;
    private final CrowdService crowdService;
    private final UserManager userManager;

    /**
     * The Crowd service parameter is stored as crowdService; only the user manager, preferences
     * manager and Crowd service are used here, and the user adapter goes to the base class.
     */
    @Inject
    public JiraSamlUserMigrator (AtlasUserAdapter atlasUserAdapter,
                                @JiraImport UserPreferencesManager userPreferencesManager,
                                @JiraImport CrowdService confluenceCrowdService,
                                @JiraImport("jiraUserManager") UserManager userManager) {
        super(atlasUserAdapter);
        this.userPreferencesManager = userPreferencesManager;
        this.crowdService =  confluenceCrowdService;
        this.userManager = userManager;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String userid) {
        // One key serves both as the preference name and as the Crowd attribute name.
        String SAML_JIRA_LEGACY_ATTRIBUTE = "createdFromSAMLSingleSignOn";
        ApplicationUser appUser = userManager.getUserByName(userid);
        ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
        boolean hasSAMLPref = pref.getBoolean(SAML_JIRA_LEGACY_ATTRIBUTE);
        // A true preference settles the answer without asking Crowd.
        if (hasSAMLPref) {
            return true;
        }
        
        UserWithAttributes userWithAttributes = null; 
        // Without a resolved application user, Crowd is not queried and the method falls to the
        // false branch below.
        if(appUser!=null) {
            userWithAttributes = crowdService.getUserWithAttributes(appUser.getUsername());
        }
        // A missing Crowd user is logged as a warning and treated as not a legacy SAML user.
        if(userWithAttributes==null) {
            logger.warn("CrowdService returned no user for userid {}, just returning false", userid);
            return false;
        }
        
        // Any value of the attribute counts, whatever its content; only absence gives false.
        return userWithAttributes.getValue(SAML_JIRA_LEGACY_ATTRIBUTE) != null;
    }


}
