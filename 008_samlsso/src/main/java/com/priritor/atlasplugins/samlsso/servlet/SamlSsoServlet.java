package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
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
 * This servlet handles two situations: 1. No SAML response parameter, so it
 * builds a SAML request and sends the user to the IdP to authenticate there
 * with the SAML request. 2. There is a SAML response parameter, so the user is
 * coming back from the IdP. We process the SAML response parameter and grant
 * access to the user, if all security tests are passed for this SAML response
 * message.
 * 
 */
public class SamlSsoServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

	private final LicenseChecker licenseChecker;

	private static final long serialVersionUID = 1L;

	public SamlSsoServlet(SamlSsoService samlSsoService, PluginConfiguration pluginConfiguration,
			LicenseChecker licenseChecker, TemplateRenderer renderer) {
		super(samlSsoService, pluginConfiguration, renderer);
		this.licenseChecker = licenseChecker;
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// log whether the request is already authenticated
		boolean alreadyAuthenticated = "success".equals(req.getAttribute("os_authstatus"));
		// The authentication status is only logged; it does not change the flow below.
		if (logger.isDebugEnabled()) {
			if (alreadyAuthenticated) {
				logger.debug("Request is already authenticated");
			} else {
				logger.debug("Request is NOT authenticated");
			}
		}
		// This check comes before the license and SAML steps, so an uninitialized service never
		// reaches the processor.
		if (!this.samlSsoService.isInitialized()) {
			logger.error("SAMLSsoComponent is not initialized!");
			sendError(resp, null, "SAMLSsoComponent is not initialized. Check logs for details.", null);
			return;
		}

		LicenseChecker.LicenseCheckResult lc = this.licenseChecker.checkLicense();
		if (!lc.isLicensed()) {
			sendError(resp, null, lc.getMessage(), null);
			return;
		}

		String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
		String baseUrl = samlSsoService.getAbsoluteBaseUrl();
		String idpUrl = pluginConfiguration.getIdpUrl();
		SAMLProcessor samlProcessor = this.samlSsoService.getSamlProcessor();

		// check if there is a SAMLResponse parameter:
		String samlResponse = req.getParameter("SAMLResponse");
		if (samlResponse == null) {
			// 1. We have no SAML response, so the request is coming from the
			// client and needs to be redirected to the IdP.

			logger.debug("We have no SAML Response, so this request comes from the Client");

			// retrieve original URL that we save in the request via "js-friendly"
			// parameter redirectTo. We will use this to redirect the client back to
			// the original page.
			String originalUrl = req.getParameter("redirectTo");

			// The literal string "null" counts as missing too, since concatenating a null value
			// produces it.
			if (originalUrl == null || originalUrl.equals("null")) {
				logger.debug("No original URL in request, using " + defaultRedirectUrl);
				originalUrl = defaultRedirectUrl;
			}
			logger.debug("Original url is " + originalUrl);

			// fetch Consumer URL, this is where the SSO Servlet is reachable:
			String consumerUrl = baseUrl + req.getServletPath();
			// The IdP is given this servlet's own address. Its answer then arrives here and takes
			// the SAMLResponse branch.
			logger.debug("Consumer url is " + consumerUrl);
			try {

				// build the RedirectUrl for the browser so it can login on the IDP.
				// depending on the mode, we either redirect or render a page with an auto-submitting form that POSTs the client to the IdP:

				boolean omitRequestedAuthnContext = pluginConfiguration.isOmitRequestedAuthnContext();
				String relayStateParameterName = pluginConfiguration.getRelayStateParameterName();

				// Both modes pass originalUrl as the relay state under the configured parameter
				// name. POST mode writes a form page instead of sending a redirect.
				if (pluginConfiguration.isRedirectWithPOST()) {
					logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
					String redirectForm = samlProcessor.buildPOSTtoIdPFormHtml(consumerUrl, relayStateParameterName,
							originalUrl, idpUrl, omitRequestedAuthnContext);
					logger.debug(redirectForm);
					resp.setContentType("text/html;charset=utf-8");
					PrintWriter out = resp.getWriter();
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
				// Only the message text is passed on, so this error page shows no stack trace.
				sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
				return;
			}
		} else {
			// We have a SAML response (and optionally a RelayState parameter),
			// this means the request is coming back from the IdP.
			try {
				logger.debug("We have a SAML Response, so this request comes from the IdP");
				String userid = samlProcessor.processSAMLResponseMessage(samlResponse);
				// A response without a user gets a plain 401 from the container, not the rendered
				// error template.
				if (userid == null) {
					logger.warn("No user in SAML Response");
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "There is no user in the SAML Response.");
				} else {
					// The id is mapped before login, so the authenticator sees the transformed
					// value.
					userid = this.samlSsoService.transformUserid(userid);
					// treat the RelayState as an URL string. If the parameter is
					// empty, redirect to the default URL:
					String originalUrl = req.getParameter("RelayState");
					logger.debug("RelayState parameter is " + originalUrl);
					// RelayState is followed only when it lies under baseUrl or is a single-slash
					// path. Otherwise defaultRedirectUrl is used, and that value is not checked
					// here.
					if (originalUrl == null || originalUrl.length() == 0 || !isLocalRedirect(originalUrl, baseUrl)) {
						originalUrl = defaultRedirectUrl;
						logger.warn("No usable original URL found in the request, redirecting to " + originalUrl);
					}

					// make absolute or relative URL to an absolute URL:
					String fullRedirectUrl;
					// For example, "/browse/X-1" becomes baseUrl + "/browse/X-1". Full URLs are
					// used as they are.
					if (originalUrl.startsWith("/")) {
						// absolute URL with path, but no host and port:
						fullRedirectUrl = baseUrl + originalUrl;
					} else {
						fullRedirectUrl = originalUrl;
					}
					try {

						logger.debug("Trying to authorize user " + userid);

						// let the authenticator component login the user to
						// this JIRA session:
						boolean result = false;
						result = this.samlSsoService.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp,
								userid);
						// The redirect happens only after the session is established. A false
						// result renders the error page with the userid.
						if (result) {
							logger.debug("Redirecting to " + fullRedirectUrl);
							resp.sendRedirect(fullRedirectUrl);
						} else {
							sendError(resp, userid, null, null);
						}
					} catch (AuthenticatorHookException e) {
						String message = e.getMessage();
						// When the exception has no message of its own, the cause's class name and
						// message are shown instead.
						if (message == null) {
							message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
						}
						logger.error("Authenticating user failed: ", e);
						sendError(resp, null, message, null);
					}
				}
			} catch (SAMLProcessorException e) {
				logger.error("SAML Processor threw exception", e);
				sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
				return;
			}
		}
	}

	private static boolean isLocalRedirect(String url, String baseUrl) {
		if (url.equals(baseUrl) || url.startsWith(baseUrl + "/")) {
			return true;
		}
		// Browsers read "//host" and "/\host" as URLs for another host, so these are excluded even
		// though they start with "/".
		return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
	}

}
