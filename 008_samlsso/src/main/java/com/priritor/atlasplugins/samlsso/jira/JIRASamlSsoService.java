/*
 * Decides, for each incoming request, whether the host application's own login and logout pages
 * should be replaced by the single sign-on flow, on top of the shared behaviour in SamlSsoService.
 * The login decision reads the servlet path, the referer header and the os_destination parameter,
 * along with the configured non-SSO destinations and dashboard flag. A null result leaves the
 * request alone, and any other value is the URL to send the browser to. Logout is diverted for one
 * fixed logout path only.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class adds the JIRA-specific methods to the SamlSsoService.
 */
public class JIRASamlSsoService extends SamlSsoService {

	private static final Logger logger = LoggerFactory.getLogger(JIRASamlSsoService.class);

	public JIRASamlSsoService(PluginConfiguration pluginConfiguration, ApplicationProperties applicationProperties,
			TransactionTemplate transactionTemplate, EventPublisher eventPublisher, CrowdService crowdService,
			CrowdDirectoryService crowdDirectorySerivce, AuthenticatorHook authenticatorHook,
			ClusterNotificator clusterNotificator) {
		super(pluginConfiguration, applicationProperties, transactionTemplate, eventPublisher, crowdService,
				crowdDirectorySerivce, authenticatorHook, clusterNotificator);
	}

	@Override
	public String getLoginPageUrl() {
		// The nosso flag marks the local login page, and because its URL contains login.jsp, a
		// later request whose referer is that page is not redirected again by
		// getRedirectUrlForLogin.
		return "/login.jsp?nosso";
	}

	@Override
	public String getRedirectUrlForLogin(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		if (servletPath.equals("/login.jsp")) {
			String referer = request.getHeader("referer");
			if (referer != null && referer.contains("login.jsp")) {
				logger.debug("Referer {} contains login.jsp, not redirecting", referer);
				return null;
			} else {
				String destination = request.getParameter("os_destination");
				if (destination == null) {// no os_destination parameter then redirect with empty "go back" url.
					return getSSOUrl();
				} else {
					String rawDestination = destination;
					try {
						// If encoding fails, the raw value is kept and the redirect goes out
						// unencoded; for example, /browse/X-1 becomes %2Fbrowse%2FX-1.
						destination = URLEncoder.encode(destination, "UTF-8");
						logger.debug("Re-encoded destination is {}", destination);
					} catch (UnsupportedEncodingException e) {
						logger.error("URLencoding failed:", e);
					}
					// dont redirect to the IdP if the user wants to access one of the
					// configured non-SSO destinations
					for (String nonSsoDestination : pluginConfiguration.getNonSsoDestinationsList()) {
						// Matching uses the unencoded value, so configured entries are plain path
						// fragments; any substring match is enough, and an empty list never blocks
						// the redirect.
						if (rawDestination.contains(nonSsoDestination)) {
							logger.debug("Not redirecting, this is a application link url: {}", destination);
							return null;
						}
					}
					return getSSOUrl() + "?redirectTo=" + destination;
				}
			}
		} else if (servletPath.equals("/secure/Dashboard.jspa") && pluginConfiguration.isRedirectDashboardUrl()) {
			// This is taken only when the dashboard flag is set, and the target is the dashboard
			// path already URL-encoded.
			return getSSOUrl() + "?redirectTo=%2Fsecure%2FDashboard.jspa";
		} else {
			return null;
		}
	}

	@Override
	public String getRedirectUrlForLogout(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		if (servletPath.equals("/secure/Logout!default.jspa")) {
			return getLogoutUrl();
		} else {
			return null;
		}
	}

}
