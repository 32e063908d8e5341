/*
 * Renders the HTML page shown after a failed Bitbucket login, using the failure details stored in
 * the HTTP session under "failureContext". The service, renderer and running configuration come
 * from BasicServlet. The servlet fills a template context with the no-SSO login link, the SSO
 * start link, and either the stored failure or a generic message. It then renders the configured
 * error page template. The stored failure is used up on first display, so a later request falls
 * back to the generic text.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

@UnrestrictedAccess
public class BitbucketAuthenticationErrorServlet extends BasicServlet {

	private static final long serialVersionUID = 1L;


	@Inject
	public BitbucketAuthenticationErrorServlet(@Nonnull BitbucketSamlSsoService samlSsoService,
			@Nonnull TemplateRenderer renderer) {
		super(samlSsoService, renderer);
	}


	@Override
	public void processRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) throws ServletException, IOException {

		Map<String, Object> ctx = new HashMap<>();

		ctx.put("loginurl", samlSsoService.getRelativeNossoLoginPageUrl());
		ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
		// getSession(false) keeps this page from ever creating a session; with no session the
		// generic message branch is taken.
		HttpSession session = req.getSession(false);
		HttpAuthenticationFailureContext failureContext = session == null ? null
				: (HttpAuthenticationFailureContext) session.getAttribute("failureContext");

		if (failureContext != null) {
			ctx.put("userid", failureContext.getUsername());
			Exception authenticationException = failureContext.getAuthenticationException();
			ctx.put("message", authenticationException.getMessage());
			ctx.put("stacktrace", ExceptionUtils.getStackTrace(authenticationException));
			// Removing the attribute makes the details one-shot: a refresh finds nothing and shows
			// the generic message instead.
			session.removeAttribute("failureContext");
		} else {
			ctx.put("message", "The login failed for an unknown reason. "
					+ "Maybe you hit refresh on this error page, or you probably do not have permission to access Bitbucket. "
					+ "Please try again to login by clicking on the login link or the Bitbucket logo, "
					+ "or contact your administrator if the issue persists.");
		}

		String result = renderer.renderFragment(runningConfiguration.getErrorPageTemplate(), ctx);
		resp.setContentType("text/html;charset=utf-8");
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		resp.getWriter().write(result);

	}

}
