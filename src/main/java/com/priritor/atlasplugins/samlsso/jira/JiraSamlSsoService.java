/*
 * Jira-specific SAML single sign-on service, registered as the exported SamlSsoService and built
 * on AbstractSamlSsoService, which receives most collaborators. It hands the logged-in check to
 * AuthenticatorHook and Service Desk detection to JiraServiceDeskDetector, and fixes Jira's login
 * page as /login.jsp. Its main logic decides where a logout request goes: on a valid XSRF token it
 * goes to the plugin's SAML logout servlet, on a missing or failed token to a confirmation page,
 * and on any non-logout path it returns null.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.DefaultXsrfInvocationChecker;
import com.atlassian.jira.security.xsrf.XsrfCheckResult;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@JiraComponent("samlSsoService")
@ExportAsService({SamlSsoService.class})
public class JiraSamlSsoService extends AbstractSamlSsoService {

    private static final Logger logger = LoggerFactory.getLogger(JiraSamlSsoService.class);

    private final AuthenticatorHook authenticatorHook;
    private final JiraServiceDeskDetector jiraServiceDeskDetector;
    // Fetched from ComponentLocator rather than injected, so it may be null;
    // getRelativeRedirectUrlForLogout checks for that before use.
    private final DefaultXsrfInvocationChecker xsrfInvocationChecker;
    private final String logoutConfirmPage;

    @Inject
    public JiraSamlSsoService(SAMLWrapper samlWrapper, @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration, @JiraImport ApplicationProperties applicationProperties, AuthenticatorHook authenticatorHook, @Qualifier("clusterNotificator") ClusterNotificator clusterNotificator, JiraServiceDeskDetector jiraServiceDeskDetector, @JiraImport TemplateRenderer templateRenderer, ResponseIDStore responseIdStore, AuthenticationTrackerRepository authenticationTrackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector, @JiraImport GlobalPermissionManager globalPermissionManager, @JiraImport PermissionManager permissionManager, CleanupJobScheduler cleanupJobScheduler) {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;

        // The version is read only to be logged at debug level; nothing else depends on it.
        String jiraVersionString = applicationProperties.getVersion();
        logger.debug("Jira Version is {}", jiraVersionString);
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;
        this.xsrfInvocationChecker = ComponentLocator.getComponent(DefaultXsrfInvocationChecker.class);
        this.logoutConfirmPage = "/logoutconfirm.jsp";
    }

    @Override
    public boolean isLoggedInUser(@Nonnull HttpServletRequest httpServletRequest) {
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    public String getRelativeNossoLoginPageUrl() {
        // Appends the nosso query flag to the base-relative login page, e.g. a base of /jira gives
        // /jira/login.jsp?nosso.
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        return "/login.jsp";
    }

    @Override
    public boolean isJira() {
        return true;
    }

    @Override
    public boolean isJiraServiceDesk() {
        return jiraServiceDeskDetector.isJiraServiceDesk();
    }

    @Override
    public String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request) {
        String servletPath = request.getServletPath();
        // The first path is matched as a substring, so suffixed variants of Logout!default.jspa
        // also count, while /logout and /secure/Logout.jspa must match exactly.
        if (servletPath.contains("/secure/Logout!default.jspa") || servletPath.equals("/logout") || servletPath.equals("/secure/Logout.jspa")) {
            String atlToken = request.getParameter("atl_token");

            // Without a token the logout cannot be shown to be intentional, so the user is sent to
            // confirm it rather than logged out.
            if (atlToken == null) {
                logger.debug("atl_token was null, redirecting to logoutconfirm.jsp");
                return getRelativeBaseUrl() + logoutConfirmPage;
            }

            // If the checker could not be located, the code takes the cautious route and asks for
            // confirmation instead of skipping the XSRF check.
            if (xsrfInvocationChecker == null) {
                logger.error("XsrfInvocationChecker was null, that should not happen. Falling back to ask for confirmation for logout");
                return getRelativeBaseUrl() + logoutConfirmPage;
            }

            // Validates the atl_token carried by the request against the user's session token.
            XsrfCheckResult ret = xsrfInvocationChecker.checkWebRequestInvocation(request);

            if (ret.isValid()) {
                logger.debug("atl_token was valid, redirecting to logout");
                // Only this branch sends the user straight to the SAML logout servlet.
                return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
            } else {
                logger.debug("atl_token was NOT valid, redirecting to /logoutconfirm.jsp");
                return getRelativeBaseUrl() + logoutConfirmPage;
            }
        }
        // Null tells the caller this request is not one of the handled logout paths, so no logout
        // redirect applies.
        return null;
    }

    @Override
    @Nonnull
    public String getLogoutUrl() {
        // The atl_token value is the literal #TOKEN# marker; a request carrying it reaches
        // getRelativeRedirectUrlForLogout, which logs out directly only if the token passes the
        // XSRF check.
        return getRelativeBaseUrl() + "/logout?atl_token=#TOKEN#";
    }
}
