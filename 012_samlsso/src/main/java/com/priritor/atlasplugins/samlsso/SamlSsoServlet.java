/*
 * Acts as the SAML service provider endpoint and handles both legs of the login on one URL. It
 * first checks that the component is initialized and licensed. A request without a SAMLResponse
 * parameter is sent on to the identity provider, by redirect or by an auto-submitting POST form,
 * with the target URL as relay state. A request that carries a SAMLResponse is processed by the
 * SAMLProcessor into a user id. That id is transformed, a session is established through the
 * authenticator hook, and the browser is redirected to the relay-state URL if it stays within this
 * application, or to the default URL otherwise.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet which is the service provider which
 * - starts the SAML login when there is no SAMLResponse in the request and redirects to the identity provider
 * - when there is a SAMLResponse, we process it, get the username and try to authorize the user
 */
public class SamlSsoServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

	private static final long serialVersionUID = 1L;

	public SamlSsoServlet(SamlSsoComponent samlSsoComponent, TemplateRenderer renderer)
	{
		super(samlSsoComponent, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// The os_authstatus request attribute equal to "success" marks the request as already
		// authenticated. Here it only feeds the debug log.
		boolean alreadyAuthenticated = "success".equals(req.getAttribute("os_authstatus"));

		if (logger.isDebugEnabled()) {
			if (alreadyAuthenticated) {
				logger.debug("Request is already authenticated");
			} else {
				logger.debug("Request is NOT authenticated");
			}
		}

		// the component is not initialized as long as the plugin has not been configured
		if (!samlSsoComponent.isInitialized()) {
			logger.error("SAMLSsoComponent is not initialized!");
			this.sendError(resp, null, "SAMLSsoComponent is not initialized. Check logs for details.", null);
			return;
		}

		// check license
		LicenseCheckResult lc = samlSsoComponent.checkLicense();
		if (!lc.isLicensed()) {
			this.sendError(resp, null, lc.getMessage(), null);
			return;
		}

        final String defaultRedirectUrl = samlSsoComponent.getDefaultRedirectUrl();
		final String baseUrl = samlSsoComponent.getAbsoluteBaseUrl();
		final String idpUrl = samlSsoComponent.getIdpUrl();

		SAMLProcessor samlProcessor = samlSsoComponent.getSamlProcessor();

		String samlResponse = req.getParameter("SAMLResponse");
		if (samlResponse == null)
		{
			logger.debug("We have no SAML Response, so this request comes from the Client");

			// redirectTo is filled from the login URL template that MutableSecurityConfig
			// installs.
			String originalUrl = req.getParameter("redirectTo");
			if (originalUrl == null) {
				logger.debug("No original URL in request, using " + defaultRedirectUrl);
				originalUrl = defaultRedirectUrl;
			}
			logger.debug("Original url is " + originalUrl);

			// build the consumer URL from the base URL and the servlet path
			String consumerUrl = baseUrl + req.getServletPath();
			logger.debug("Consumer url is " + consumerUrl);

			try {
				boolean omitRequestedAuthnContext = samlSsoComponent.isOmitRequestedAuthnContext();

				String relayStateParameterName = samlSsoComponent.getRelayStateParameterName();

				if (samlSsoComponent.isRedirectWithPOST()) {
					// render an auto-submitting form that posts the request to the IdP
					logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
					String redirectForm = samlProcessor.buildPOSTtoIdPFormHtml(consumerUrl, relayStateParameterName,
							originalUrl, idpUrl, omitRequestedAuthnContext);
					logger.debug(redirectForm);

					resp.setContentType("text/html;charset=utf-8");
					final PrintWriter out = resp.getWriter();
					out.write(redirectForm);
					out.close();
				} else {
					String samlRequest = samlProcessor.buildRedirectToIdPurl(req, consumerUrl, relayStateParameterName,
							originalUrl, idpUrl, omitRequestedAuthnContext);
					logger.debug("Redirecting to: " + samlRequest);
					resp.sendRedirect(samlRequest);
				}
			} catch (SAMLProcessorException e) {
				logger.error("SAML Processor threw exception", e);
				this.sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
				return;
			}
		}
		else //receiving request and authenticating
		{
			logger.debug("We have a SAML Response, so this request comes from the IdP");
			try {
				String userid = samlProcessor.processSAMLResponseMessage(samlResponse);

				// A missing user id gets a plain 401 through resp.sendError rather than the
				// rendered error page.
				if (userid == null){
					logger.warn("No user in SAML Response");
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "There is no user in the SAML Response.");
				} else {
					userid = samlSsoComponent.transformUserid(userid);

					String originalUrl = req.getParameter("RelayState");
					logger.debug("RelayState parameter is " + originalUrl);
					// An empty RelayState is treated the same as a missing one.
					if (originalUrl == null || originalUrl.length() == 0) {
						originalUrl = defaultRedirectUrl;
						logger.warn("No original URL found in the request, redirecting to " +
								originalUrl);
					}

					if (!originalUrl.startsWith("/") && !originalUrl.equals(defaultRedirectUrl)
							&& !isWithinBaseUrl(originalUrl, baseUrl)) {
						logger.warn("RelayState " + originalUrl + " does not point to this application, redirecting to " +
								defaultRedirectUrl);
						originalUrl = defaultRedirectUrl;
					}

					String fullRedirectUrl;
					if (originalUrl.startsWith("/")) {
						fullRedirectUrl = baseUrl + originalUrl;
					} else {
						fullRedirectUrl = originalUrl;
					}

					try {
						logger.debug("Trying to authorize user " + userid);
						boolean result = false;
						// The hook receives the response and may write to it. A false result means
						// authorisation was refused, and the error page is rendered with the user
						// id.
						result = samlSsoComponent.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp, userid);
					
						if (result) {
							logger.debug("Redirecting to " + fullRedirectUrl);
							resp.sendRedirect(fullRedirectUrl);
						}
						else {
							this.sendError(resp, userid, null, null);
						}
					} catch (AuthenticatorHookException e) {
						// When the exception has no message of its own, the cause's class name and
						// message are shown instead.
						String message = (e.getMessage() != null) ? e.getMessage() : e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
						logger.error("Authenticating user failed: ", e);
						this.sendError(resp, null, message, null);
					}
				}
			} catch (SAMLProcessorException e) {
				logger.error("SAML Processor threw exception", e);
				this.sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
				return;
			}
		}
	} // end of processRequest()

	private static boolean isWithinBaseUrl(String url, String baseUrl) {
		if (baseUrl == null || baseUrl.length() == 0) {
			return false;
		}
		String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		return url.equalsIgnoreCase(baseUrl) || url.regionMatches(true, 0, base, 0, base.length());
	}
}
