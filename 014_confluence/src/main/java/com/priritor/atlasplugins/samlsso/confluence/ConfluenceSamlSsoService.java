/*
 * Adapts the shared SAML SSO flow to Confluence. From the servlet path it decides which requests
 * go to the SSO login or logout endpoints, with null meaning the request proceeds normally.
 * prepareUser creates or updates the Confluence account through the UserModificator, then
 * synchronises group membership. Its result reports whether anything changed.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.UserPreparationException;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlprocessor.SAMLResponseContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confluence-specific SAML SSO service: login and logout redirects and user provisioning.
 *
 */
public class ConfluenceSamlSsoService extends AbstractSamlSsoService {
	private static final Logger logger = LoggerFactory.getLogger(ConfluenceSamlSsoService.class);

	private final UserModificator userModificator;
	private final UserAccessor userAccessor;

	public ConfluenceSamlSsoService(PluginConfiguration pluginConfiguration,
			ApplicationProperties applicationProperties,
			TransactionTemplate transactionTemplate,
			EventPublisher eventPublisher,
			CrowdService crowdService,
			CrowdDirectoryService crowdDirectorySerivce,
			AuthenticatorHook authenticatorHook,
			ClusterNotificator clusterNotificator,
			UserModificator userModificator,
			UserAccessor userAccessor) {
		super(pluginConfiguration, applicationProperties, eventPublisher, crowdService, crowdDirectorySerivce, authenticatorHook, clusterNotificator);

		this.userModificator = userModificator;
		this.userAccessor = userAccessor;

	}

	@Override
	public String getLoginPageUrl() {
		// Both login-page getters append the same nosso flag and differ only in using the relative
		// or the absolute base URL.
		return getRelativeBaseUrl() + "/login.action?nosso";
	}

	@Override
	public String getAbsoluteLoginPageUrl() {
		return getAbsoluteBaseUrl() + "/login.action?nosso";
	}

	@Override
	public String getRedirectUrlForLogin(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		if (servletPath.equals("/login.action")) {
			// When the request came from a login page, the page is shown as is instead of being
			// sent back to SSO.
			String referer = request.getHeader("referer");
			if (referer != null && referer.contains("login.action")) {
				logger.debug("Referer {} contains login.action, not redirecting", referer);
				return null;
			}

			String destination = request.getParameter("os_destination");
			// This could be either "null" or something like "%2F"
			logger.debug("Destination parameter for login page is {}", destination);
			if (destination == null) {
				return getSSOUrl();
			} else {
				// re-encode it to be sure that's ok
				try {
					// Encodes the value so it fits into a single query parameter; for example
					// /pages/x.action becomes %2Fpages%2Fx.action. If encoding fails, the raw
					// value is kept.
					destination = URLEncoder.encode(destination, "UTF-8");
					logger.debug("Re-encoded destination is {}", destination);
				} catch (UnsupportedEncodingException e) {
					logger.error("URLencoding failed:", e);
				}

				// The match runs on the encoded string and is a plain substring test, so any
				// configured entry found anywhere in it suppresses the redirect.
				for (String nonSsoDestination : pluginConfiguration.getNonSsoDestinationsList()) {
					if (destination.contains(nonSsoDestination)) {
						// If redirect url contains one of the non-sso destination urls, we
						// won't redirect that one
						logger.debug("Not redirecting, this is a no-sso-destination link url: {}", destination);
						return null;
					}
				}
				// For example, os_destination /dashboard.action yields the SSO URL followed by
				// ?redirectTo=%2Fdashboard.action.
				return getSSOUrl() + "?redirectTo=" + destination;
			}
		} else if (servletPath.equals("/dashboard.action") && pluginConfiguration.isRedirectDashboardUrl()) {
			// Dashboard requests are redirected only when the configuration enables it, and the
			// target is already encoded.
			return getSSOUrl() + "?redirectTo=%2Fdashboard.action";
		} else {
			return null;
		}
	}

	@Override
	public String getRedirectUrlForLogout(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		// Logout is recognised either as login.action with logout=true or as logout.action; both
		// lead to the plugin's logout servlet.
		if (servletPath.equals("/login.action") && request.getParameter("logout") != null
			&& request.getParameter("logout").equals("true")) {
			return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
		} else if (servletPath.equals("/logout.action")) {
			return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
		} else {
			return null;
		}
	}

	/**
	 * Returns true when a user was created, its details changed or its groups changed, and false
	 * when the response disables user updates.
	 */
	@Override
	public boolean prepareUser(SAMLResponseContent samlResponseContent, boolean updateGroups)
			throws UserPreparationException {
		if (samlResponseContent.isUpdateUser()) {
			boolean addedOrUpdated = false;
			String userid = samlResponseContent.getUserid();
			// exists is checked first so getUserByName runs only for known names; a null appUser
			// means the account must be created.
			ConfluenceUser appUser =
				userAccessor.exists(userid) ? userAccessor.getUserByName(userid) : null;
			if (appUser == null) {
				logger.info("Creating user {}", userid);
				try {
					appUser = userModificator.createUser(userid,
									     samlResponseContent.getFullName(),
									     samlResponseContent.getEmailAddress());
					addedOrUpdated = true;
				} catch (UserModificatorException e) {
					throw new UserPreparationException(e);
				}

			} else {
				try {
					// An existing account is updated only when the response allows updating
					// existing users or the account was created through SAML. Otherwise group
					// updates are also switched off, so that account is left entirely untouched.
					if (samlResponseContent.isUpdateExisting()
						|| userModificator.isSAMLCreated(appUser)) {
						addedOrUpdated = userModificator.updateUser(appUser,
											    samlResponseContent.getFullName(),
											    samlResponseContent.getEmailAddress());
					} else {
						logger
							.debug("This user is not created by us and updating existing users is not enabled, not changing users");
						updateGroups = false;
					}
				} catch (UserModificatorException e) {
					throw new UserPreparationException(e);
				}

			}
			// Groups are removed only when the response asks for it and the account was created
			// through SAML.
			if (updateGroups) {
				// Should we remove the user from groups that were not in SAMLResponse?
				// We will only remove the user from groups if he is created by us and the
				// samlResponse composer indicates that we should
				boolean removeGroups = samlResponseContent.isRemoveFromGroups()
					&& userModificator.isSAMLCreated(appUser);
				// Get the groups that this user should be a member of
				Set<String> groupSet = new HashSet<String>();
				// The target set is the configured default groups plus the response's groups with
				// duplicates dropped; for example, configured {users} and response {users, staff}
				// give {users, staff}.
				groupSet.addAll(pluginConfiguration.getGroupsToAddUserToList());
				groupSet.addAll(samlResponseContent.getGroups());
				try {
					boolean groupsChanged = userModificator.updateUserGroups(appUser, groupSet,
												 removeGroups);
					// Keeps a true from the create or update step even when the groups did not
					// change.
					addedOrUpdated = addedOrUpdated || groupsChanged;
				} catch (UserModificatorException e) {
					throw new UserPreparationException(e);
				}

			} else {
				logger.debug("updateGroups is false, not updating user groups");
			}
			return addedOrUpdated;
		} else {
			logger.debug("User update is not enabled");
			return false;
		}

	}
}
