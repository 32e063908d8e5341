/*
 * Serves the plugin's admin page. A logged-in system administrator gets the admin-main.vm
 * template, filled with license status from LicenseChecker and SSO and product details from the
 * inherited samlSsoService. Any other request is sent to the login page, with a return URI that
 * points back at the requested page.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends BasicServlet {
	
	private final UserManager userManager;
	
	private final LicenseChecker licenseChecker;
	
	private final LoginUriProvider loginUriProvider;
	
	private static final long serialVersionUID = 1L;
	
	public AdminServlet(UserManager userManager,
						LoginUriProvider loginUriProvider,
			TemplateRenderer renderer, SamlSsoService samlssoService, PluginConfiguration pluginConfiguration, 
			LicenseChecker licenseChecker) {
		// Hands the SSO service, configuration and renderer to BasicServlet, which keeps them for
		// use in processRequest.
		super(samlssoService, pluginConfiguration, renderer);
		this.userManager = userManager;
		this.licenseChecker = licenseChecker;
		this.loginUriProvider = loginUriProvider;
	}
	
	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		UserProfile userProfile = userManager.getRemoteUser(request);
        // Both checks are needed: an anonymous request has no profile, and a logged-in non-admin
        // is also sent to login.
        if (userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey())) {
			LicenseChecker.LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
			Map<String,Object> ctx = new HashMap<String, Object>();
			ctx.put("licensecheck", licenseCheckResult);
			ctx.put("ownLicense", licenseChecker.isOwnLicense());
			ctx.put("serverId", licenseChecker.getServerId());
			// The login page URL is the absolute base URL with the login page path appended, so
			// the page can show it as a full link.
			ctx.put("loginpageurl", samlSsoService.getAbsoluteBaseUrl() + samlSsoService.getLoginPageUrl());
			ctx.put("baseurl", samlSsoService.getAbsoluteBaseUrl());
			ctx.put("ssourl", samlSsoService.getSSOUrl());
			ctx.put("ssoAuthenticator", samlSsoService.checkForSamlSsoAuthenticator());
			ctx.put("jira7", samlSsoService.isJira7());
			ctx.put("jira6", samlSsoService.isJira6());
			ctx.put("servicedesk", samlSsoService.isJiraServiceDesk());
			ctx.put("confluence", samlSsoService.isConfluence());
			
			// Sets UTF-8 before getWriter so the rendered template is written with that encoding.
			response.setContentType("text/html;charset=utf-8");
			renderer.render("admin-main.vm", ctx, response.getWriter());
        } else {
            redirectToLogin(request, response);
        }
	}

	
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // toASCIIString percent-encodes any non-ASCII characters so the Location header stays
        // valid.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }
	
	private URI getUri(HttpServletRequest request)
    {
        // getRequestURL leaves out the query string, so it is added back here. A request to
        // /plugins/servlet/x?tab=2 then returns to the same URL with tab=2 after login.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
	
}
