/*
 * Jira side of the SAML SSO service: it supplies Jira login and logout URLs, reports version and
 * Service Desk flags, and creates or updates the Jira user named in a SAML response. The
 * constructor sets those flags once, from the version string's first character and from the
 * licensed application keys. prepareUser looks the user up by name and creates it if missing. Only
 * for users flagged as SAML-created, or when updating existing users is allowed, does it then
 * activate the user, update name and email and sync groups through the UserModificator. It reports
 * whether any of these steps changed something.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.UserPreparationException;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.jira.compatibility.UserModificator;
import com.priritor.atlasplugins.samlsso.jira.compatibility.UserModificatorException;
import com.priritor.samlprocessor.SAMLResponseContent;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRASamlSsoService extends AbstractSamlSsoService implements SamlSsoService {

	private static final Logger logger = LoggerFactory.getLogger(JIRASamlSsoService.class);
	/**
	 * Stays false unless some license lists the Service Desk application key, and also when the
	 * license lookup throws.
	 */
	private boolean serviceDesk = false;
	private final boolean jira7, jira6;
	private UserManager userManager;
	private final UserModificator userModificator;
	private final CrowdService crowdService;

	public JIRASamlSsoService(PluginConfiguration pluginConfiguration,
			ApplicationProperties applicationProperties, 
			EventPublisher eventPublisher,
			CrowdService crowdService,
			CrowdDirectoryService crowdDirectoryService,
			AuthenticatorHook authenticatorHook,
			ClusterNotificator clusterNotificator,
			JiraLicenseService licenseService, 
			UserManager jiraUserManager,
			UserUtil userUtil,
			GroupManager groupManager,
			UserModificator userModificator 
			){
		super(pluginConfiguration, applicationProperties, eventPublisher, crowdService, crowdDirectoryService, authenticatorHook, clusterNotificator);
		this.crowdService = crowdService;
		String jiraVersionString = applicationProperties.getVersion();
		logger.debug("JIRA Version is {}", jiraVersionString);

		// Prefix test on the first character: "7.13.0" sets jira7 and "6.4" sets jira6, while
		// "8.0" sets neither.
		jira7 = jiraVersionString.startsWith("7");
		jira6 = jiraVersionString.startsWith("6");
	
		userManager = jiraUserManager;
		this.userModificator = userModificator;
		// Catching Throwable lets construction finish when the license API fails, leaving
		// serviceDesk false.
		try {
			for (LicenseDetails licenseDetails : licenseService.getLicenses()) {
				for (ApplicationKey appKey : licenseDetails.getLicensedApplications().getKeys()) {
					logger.debug("Application key {}", appKey);
					if (appKey.equals(ApplicationKeys.SERVICE_DESK)) {
						serviceDesk = true;
						logger.debug("This is a JIRA Service Desk application");
					}
				}
			}
		} catch (Throwable e) {
			logger.info("{} occured with message {}. This usually happens in JIRA 6 and can be ignored.", e.getClass().getName(), e.getMessage());
		}
	}

	@Override
	public String getLoginPageUrl() {
		// The nosso parameter marks the plain login page, so the SSO redirect filter lets it
		// through instead of redirecting again.
		return getRelativeBaseUrl()  + "/login.jsp?nosso";
	}
	
	@Override
	public String getAbsoluteLoginPageUrl() {
		return getAbsoluteBaseUrl() + "/login.jsp?nosso";
	}
	
	@Override
	public boolean isJira7(){
		return jira7;
	}

	@Override
	public boolean isJiraServiceDesk() {
		return serviceDesk;
	}

	@Override
	public boolean isJira6(){
		return jira6;
	}

	public String getRedirectUrlForLogin(HttpServletRequest request) {
		// Delegates to the base implementation, passing Jira's login page path.
		return super.getRedirectUrlForLogin(request, "/login.jsp");
	}

	public String getRedirectUrlForLogout(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		// Only Jira's logout action is sent to the plugin's SAML logout servlet; any other servlet
		// path returns null.
		if (servletPath.contains("/secure/Logout!default.jspa")) {
			return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
		}
		return null;
	}

	@Override
	public boolean prepareUser(SAMLResponseContent samlResponseContent, boolean updateGroups, boolean sdCustomer) throws UserPreparationException {
		// When the response does not ask for user updates, no user is touched and false is
		// returned.
		if (samlResponseContent.isUpdateUser()) {
			boolean addedOrUpdated=false;
			boolean createdWithSAML=false;
			boolean updateExisting = samlResponseContent.isUpdateExisting();
			String userid = samlResponseContent.getUserid();
			// Lookup by user name; null means no such user, so one is created in the response's
			// directory for new users.
			ApplicationUser appUser = userManager.getUserByName(userid);
			if (appUser == null) {
				logger.info("Creating user {}", userid);
				try {
					appUser = userModificator.createUser(userid, samlResponseContent.getFullName(), samlResponseContent.getEmailAddress(), samlResponseContent.getDirectoryIdForNewUsers());
					addedOrUpdated = true;
					createdWithSAML = true;
				} catch (UserModificatorException e) {
					throw new UserPreparationException(e);
				}
			} else {
				// For an existing user, the SAML-created flag comes from the modificator, and it
				// decides both whether updates happen and whether group removal is allowed.
				createdWithSAML = userModificator.isSAMLUser(appUser);
			}
			
			// Example: a user created by hand, not through SAML, with updateExisting false is left
			// as it is, and the method returns false.
			if (!createdWithSAML && ! updateExisting) {
				logger.debug("User {} has not been created by us and updating existing users is disabled, leaving untouched", userid);
			} else {
				if (! appUser.isActive()) {
					logger.info("Activating user {}", userid);
					try {
						// Every modificator failure is wrapped in UserPreparationException, so
						// callers handle one exception type.
						addedOrUpdated = userModificator.enableUser(appUser);
					} catch (UserModificatorException e) {
						throw new UserPreparationException(e);
					}
				}

				try {
					boolean modified = userModificator.updateUser(appUser, samlResponseContent.getFullName(), samlResponseContent.getEmailAddress());
					addedOrUpdated = addedOrUpdated || modified;
				} catch (UserModificatorException e) {
					throw new UserPreparationException(e);
				}

				if (updateGroups) {
					// Removal is requested only for SAML-created users, even when the response
					// asks for it.
					boolean removeFromGroups = samlResponseContent.isRemoveFromGroups() && createdWithSAML;
					try {
						List<String> groupList;
						// Service Desk customers get the response's customer group list instead of
						// the regular group list.
						if (sdCustomer) {
							groupList = samlResponseContent.getSdCustomerGroups();
						} else {
							groupList = samlResponseContent.getGroups();
						}
						boolean groupsChanged = userModificator.updateUserGroups(appUser, groupList, removeFromGroups);
						addedOrUpdated = addedOrUpdated || groupsChanged;
					} catch (UserModificatorException e) {
						throw new UserPreparationException(e);
					}
				} else {
					logger.debug("updateGroups is false, not updating user groups");
				}
			}
			// True when creation, activation, profile update or group change reported a change.
			return addedOrUpdated;
		} else {
			logger.debug("User update is not enabled");
		}
		return false;
	}
}
