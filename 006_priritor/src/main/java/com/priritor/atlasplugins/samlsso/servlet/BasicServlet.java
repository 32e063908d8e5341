/*
 * Base servlet for the plugin's endpoints. GET and POST both go to the abstract processRequest, so
 * each subclass writes its logic once and uses the shared SSO service, plugin configuration and
 * template renderer set in the constructor. When a step fails, subclasses call sendError rather
 * than throw. It renders the configured error-page template and gives it the login URL, the SSO
 * URL, the user id, the message and an optional stack trace.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class BasicServlet extends HttpServlet {
	protected final SamlSsoService samlSsoService;
	protected final PluginConfiguration pluginConfiguration;
	protected final TemplateRenderer renderer;

	private static final long serialVersionUID = 5671437898336110647L;

	public BasicServlet(SamlSsoService samlSsoService,
					PluginConfiguration pluginConfiguration,
					TemplateRenderer renderer) {
		this.samlSsoService = samlSsoService;
		this.pluginConfiguration = pluginConfiguration;
		this.renderer = renderer;
	}

	public abstract void processRequest(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException;

	/**
	 * Builds the template context and writes the rendered error fragment to the response. A
	 * non-null throwable always adds its stack trace.
	 */
	protected void sendError(HttpServletResponse resp, String userid, String message, Throwable throwable) throws ServletException, IOException {
		String fragment = pluginConfiguration.getErrorPageTemplate();
		Map<String, Object> ctx = new HashMap<String, Object>();

		String loginurl = samlSsoService.getAbsoluteBaseUrl() + samlSsoService.getLoginPageUrl();
		ctx.put("loginurl", loginurl);
		ctx.put("ssourl", samlSsoService.getSSOUrl());
		ctx.put("userid", userid);
		ctx.put("message", message);

		if (throwable != null) {
			ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
			// An empty or null message falls back to the throwable's own text, so sendError(resp,
			// null, null, e) still shows e.getMessage().
			if (message == null || message.isEmpty()) {
				ctx.put("message", throwable.getMessage());
			}
		}

		// The charset must be set before getWriter is called, or the writer would not encode the
		// page as UTF-8.
		resp.setContentType("text/html;charset=utf-8");
		String result = renderer.renderFragment(fragment, ctx);
		resp.getWriter().write(result);
	}

	@Override
	protected void doGet(HttpServletRequest req,
				final HttpServletResponse resp) throws ServletException, IOException {
		// Routing both methods to processRequest lets a form post and a plain browser GET take the
		// same path.
		processRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req,
				final HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}
}
