package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.SingleLogoutService;
import com.priritor.atlasplugins.samlsso.SingleLogoutServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * /samlsso/logout: single logout; /samlsso/loggedoutpage and /samlsso/loggedin: the configured logged-out and logged-in pages.
 */
@Component
public class LogoutServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(LogoutServlet.class);

	private static final long serialVersionUID = -6848231299782192696L;

	private final SingleLogoutService singleLogoutService;

	@Inject
	public LogoutServlet(SamlSsoService samlSsoComponent, SingleLogoutService singleLogoutService, @ComponentImport TemplateRenderer renderer) {
		super(samlSsoComponent, renderer);
		this.singleLogoutService = singleLogoutService;
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		boolean test = req.getParameterMap().containsKey("test");
		Map<String, Object> ctx = new HashMap<String, Object>();
		String template;
		if (req.getRequestURI().endsWith("/loggedin")) {
			ctx.put("baseurl", samlSsoService.getAbsoluteBaseUrl());
			ctx.put("logouturl", samlSsoService.getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout");
			template = runningConfiguration.getLoggedInPageTemplate();
		} else if (!test && req.getRequestURI().endsWith("/logout")) {
			try {
				singleLogoutService.doSingleLogout(req, resp);
			} catch (SingleLogoutServiceException e) {
				sendError(resp, null, null, e);
			}
			return;
		} else {
			// the logged-out page (or a test call): login links to the login page without SSO and to SSO
			String loginurl = req.getParameter("loginurl");
			if (loginurl == null || !loginurl.startsWith("/") || loginurl.startsWith("//")) {
				loginurl = samlSsoService.getRelativeNossoLoginPageUrl();
			}
			ctx.put("loginurl", Encode.forHtmlAttribute(loginurl));
			ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
			template = runningConfiguration.getLoggedOutPageTemplate();
		}
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		resp.setContentType("text/html;charset=utf-8");
		resp.getWriter().write(renderer.renderFragment(template, ctx));

	}
}
