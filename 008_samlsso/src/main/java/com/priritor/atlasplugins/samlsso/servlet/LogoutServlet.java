/*
 * Ends the user's local session through the service's authenticator hook, then either renders the
 * logged-out page template or, when a custom logout URL is configured, redirects there. A failure
 * from the hook is reported through sendError and stops the request before either outcome. A
 * request carrying a test parameter skips the logout and always gets the rendered page.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.SamlSsoService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Servlets is used to log the user out of the Atlassian application. It
 * just uses the AuthenticatorHook to log out the user from the session. If a
 * custom logout URL is configured, this servlet will redirect to that URL
 * after performing the local logout.
 * 
 */
public class LogoutServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(LogoutServlet.class);

	private static final long serialVersionUID = -6848231299782192696L;

	public LogoutServlet(SamlSsoService samlSsoComponent, PluginConfiguration pluginConfiguration,
			TemplateRenderer renderer) {
		super(samlSsoComponent, pluginConfiguration, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only the presence of the key counts, so ?test with no value also turns on test mode.
		boolean test = req.getParameterMap().containsKey("test");
		if (!test) {
			try {
				boolean result = this.samlSsoService.getAuthenticatorHook().logout(req, resp);
				if (!result) {
					// A false return is treated as a failure with a fixed message, and no
					// logged-out page is rendered after it.
					sendError(resp, null, "Authenticator returned false.", null);
					return;
				} else {
					logger.debug("Authenticator.logout() returned true");
				}
			} catch (AuthenticatorException e) {
				sendError(resp, null, null, e);
				return;
			}
		} else {
			logger.debug("Logout servlet was called with test parameter, just rendering the page.");
		}
		// Test mode renders the page even when a custom logout URL is set, and the context gives
		// the template the same loginurl and ssourl values that sendError supplies.
		if (test || !pluginConfiguration.isCustomLogoutUrl()) {
			Map<String, Object> ctx = new HashMap<String, Object>();
			String loginurl = this.samlSsoService.getAbsoluteBaseUrl() + this.samlSsoService.getLoginPageUrl();
			ctx.put("loginurl", loginurl);
			ctx.put("ssourl", this.samlSsoService.getSSOUrl());
			String result = this.renderer.renderFragment(pluginConfiguration.getLoggedOutPageTemplate(), ctx);
			resp.getWriter().write(result);
		} else {
			logger.debug("Redirecting to {}", this.samlSsoService.getLogoutUrl());
			resp.sendRedirect(this.samlSsoService.getLogoutUrl());

		}
	}
}
