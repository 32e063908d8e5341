package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class BasicServlet extends HttpServlet {

	protected final SamlSsoService samlSsoService;

	protected final RunningConfiguration runningConfiguration;

	protected final TemplateRenderer renderer;

	private static final long serialVersionUID = 5671437898336110647L;

	public BasicServlet(SamlSsoService samlSsoService, TemplateRenderer renderer) {
		this.samlSsoService = samlSsoService;
		this.runningConfiguration = samlSsoService.getRunningConfiguration();
		this.renderer = renderer;
	}

	public abstract void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	protected void sendError(HttpServletResponse resp, String userid, String message, Throwable throwable) throws ServletException, IOException {
		sendError(resp, userid, message, null, throwable);
	}

	protected void sendError(HttpServletResponse resp, String userid, String message, String statusMessage, Throwable throwable) throws IOException {
		ServletUtil.sendErrorHelper(resp, userid, message, statusMessage, samlSsoService.getRelativeNossoLoginPageUrl(),
				samlSsoService.getRelativeInitiateSSOUrl(), throwable, runningConfiguration.getErrorPageTemplate(), renderer);
	}

	protected void sendGeneralError(HttpServletResponse resp, int status, String message) throws IOException {
		resp.setStatus(status);
		sendError(resp, null, message, null, null);
	}

	protected void sendServiceDeskError(HttpServletResponse resp, String message) throws ServletException, IOException {
		String fragment = runningConfiguration.getServiceDeskErrorPageTemplate();
		Map<String, Object> ctx = new HashMap<String, Object>();
		String loginurl = samlSsoService.getAbsoluteBaseUrl() + "/servicedesk/customer/user/login?nosso";
		ctx.put("loginurl", loginurl);
		ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
		ctx.put("message", message);

		resp.setContentType("text/html;charset=utf-8");
		String result = renderer.renderFragment(fragment, ctx);
		resp.getWriter().write(result);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}

}
