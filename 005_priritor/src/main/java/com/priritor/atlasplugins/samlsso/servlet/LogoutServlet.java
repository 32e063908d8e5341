package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(LogoutServlet.class);

	private static final long serialVersionUID = -6848231299782192696L;

	public LogoutServlet(SamlSsoService samlSsoComponent, PluginConfiguration pluginConfiguration, TemplateRenderer renderer) {
		super(samlSsoComponent, pluginConfiguration, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		boolean test = req.getParameterMap().containsKey("test");
		if (!test) {
			try {
				boolean result = samlSsoService.getAuthenticatorHook().logout(req, resp);
				if (!result) {
					sendError(resp, null, "Authenticator returned false.", null);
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

		// not a test and a logout URL is configured: redirect there
		if (!test && pluginConfiguration.getLogoutUrl() != null) {
			logger.debug("Redirecting to {}", pluginConfiguration.getLogoutUrl());
			resp.sendRedirect(pluginConfiguration.getLogoutUrl());
		} else {
			// test call or no logout URL: render the logged-out page
			Map<String, Object> ctx = new HashMap<String, Object>();
			String loginurl = samlSsoService.getAbsoluteLoginPageUrl();
			ctx.put("loginurl", loginurl);
			ctx.put("ssourl", samlSsoService.getSSOUrl());

			String result = renderer.renderFragment(pluginConfiguration.getLoggedOutPageTemplate(), ctx);
			resp.getWriter().write(result);
		}

	}
}
