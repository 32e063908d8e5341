package com.priritor.atlasplugins.samlsso;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.templaterenderer.TemplateRenderer;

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

	public LogoutServlet(SamlSsoComponent samlSsoComponent, TemplateRenderer renderer) {
		super(samlSsoComponent, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		boolean test = req.getParameterMap().containsKey("test");

		if (!test) {
			try {
				boolean result = samlSsoComponent.getAuthenticatorHook().logout(req, resp);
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

		if (test || samlSsoComponent.getLogoutUrl() == null) {
			Map<String, Object> ctx = new HashMap<String, Object>();
			String loginurl = samlSsoComponent.getAbsoluteBaseUrl() + samlSsoComponent.getLoginPageUrl();
			ctx.put("loginurl", loginurl);
			ctx.put("ssourl", samlSsoComponent.getSSOUrl());

			String result = renderer.renderFragment(samlSsoComponent.getLoggedOutPageTemplate(), ctx);
			resp.getWriter().write(result);
		} else {
			logger.debug("Redirecting to {}", samlSsoComponent.getLogoutUrl());
			resp.sendRedirect(samlSsoComponent.getLogoutUrl());
		}
	}
}
