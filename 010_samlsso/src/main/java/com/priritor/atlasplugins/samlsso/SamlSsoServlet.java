/*
 * Handles both legs of a SAML single sign-on exchange at one endpoint, for GET and POST alike. A
 * request without a SAMLResponse parameter is sent on to the identity provider, by an
 * auto-submitting HTML form or an HTTP redirect, carrying the page to return to and this servlet's
 * own URL as the consumer address. A request with a SAMLResponse is parsed into a user id, which
 * the component may transform and an authenticator hook uses to open a session before redirecting
 * to the relay state. Settings, the SAML processor and the hook all come from the shared
 * component, and most failures go through one error template.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlSsoServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

	SamlSsoComponent samlSsoComponent;
	TemplateRenderer renderer;

    private static final long serialVersionUID = 1L;

    public SamlSsoServlet(SamlSsoComponent samlSsoComponent, TemplateRenderer renderer) {
		this.samlSsoComponent=samlSsoComponent;
		this.renderer=renderer;
	}	

	/**
	 * Initialization is checked before the licence, and both before any settings are read, so each
	 * failure renders the error page and returns without building SAML.
	 */
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		boolean alreadyAuthenticated = "success".equals(req.getAttribute("os_authstatus"));

		if (logger.isDebugEnabled()) {		
			if (alreadyAuthenticated) {
				logger.debug("Request is already authenticated");
			} else {
				logger.debug("Request is NOT authenticated");
			}
		}

		if (!samlSsoComponent.isInitialized()) {
			logger.error("SAMLSsoComponent is not initialized!");
			sendError(resp, "SAMLSsoComponent is not initialized. Check logs for details.");
			return;
		}

		LicenseCheckResult lc = samlSsoComponent.checkLicense();
		if (!lc.isLicensed()) {
			sendError(resp, lc.getMessage());
			return;
		}
		
		String defaultRedirectUrl = samlSsoComponent.getDefaultRedirectUrl();
		String baseUrl = samlSsoComponent.getAbsoluteBaseUrl();
		String idpUrl = samlSsoComponent.getIdpUrl();
		SAMLProcessor samlProcessor = samlSsoComponent.getSamlProcessor();

		String samlResponse = req.getParameter("SAMLResponse");

		if (samlResponse==null) {
			logger.debug("We have no SAML Response, so this request comes from the Client");

        	String originalUrl=req.getParameter("redirectTo");
		
			if (originalUrl==null) {
				logger.debug("No original URL in request, using "+defaultRedirectUrl);
				originalUrl=defaultRedirectUrl;
			}
			logger.debug("Original url is "+originalUrl);

			// The consumer URL points back at this same servlet path, so the IdP's answer arrives
			// here again and takes the SAMLResponse branch.
			String consumerUrl=baseUrl+req.getServletPath();
			logger.debug("Consumer url is "+consumerUrl);

			try {
				boolean omitRequestedAuthnContext = samlSsoComponent.isOmitRequestedAuthnContext();
				String relayStateParameterName =samlSsoComponent.getRelayStateParameterName(); 

				if (samlSsoComponent.isRedirectWithPOST()) {

					logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
					String redirectForm = samlProcessor.buildPOSTtoIdPFormHtml(consumerUrl, relayStateParameterName, originalUrl, idpUrl, omitRequestedAuthnContext);
				
					logger.debug(redirectForm);
				
					resp.setContentType("text/html;charset=utf-8");
					PrintWriter out = resp.getWriter();
					out.write(redirectForm);
					out.close();

				} else {

				
					String samlRequest = samlProcessor.buildRedirectToIdPurl(req, consumerUrl, relayStateParameterName, originalUrl, idpUrl, omitRequestedAuthnContext);
				
					logger.debug("Redirecting to: "+samlRequest);
				
					resp.sendRedirect(samlRequest);
				}
			} catch (SAMLProcessorException e) {
				logger.error("SAML Processor threw exception",e);
				sendError(resp,"Processing saml failed: "+e.getMessage());
				return;
			}

		} else {
			logger.debug("We have a SAML Response, so this request comes from the IdP");
	
			try {
				String userid = samlProcessor.processSAMLResponseMessage(samlResponse);
	
				if (userid==null) {
					logger.warn("No user in SAML Response");
					// Unlike the other failures, a missing user gets a plain 401 status rather
					// than the rendered error page.
					resp.sendError(401,"There is no user in the SAML Response.");
				} else {

					userid = samlSsoComponent.transformUserid(userid);

					String originalUrl = req.getParameter("RelayState");

					logger.debug("RelayState parameter is "+originalUrl);
					
					if (originalUrl==null || originalUrl.length()==0) {
						originalUrl=defaultRedirectUrl; 
						logger.warn("No original URL found in the request, redirecting to "+originalUrl);
					}

					if (!originalUrl.startsWith("/") && !originalUrl.equals(defaultRedirectUrl) && !isBelowBaseUrl(originalUrl, baseUrl)) {
						logger.warn("RelayState "+originalUrl+" is not below "+baseUrl+", redirecting to "+defaultRedirectUrl);
						originalUrl=defaultRedirectUrl;
					}

					String fullRedirectUrl;
					
					if (originalUrl.startsWith("/")) {
						fullRedirectUrl = baseUrl+originalUrl;
					} else {
						fullRedirectUrl = originalUrl;
					}

					try {
						logger.debug("Trying to authorize user "+userid);
						boolean result = false;

						// The hook both decides whether the user may log in and sets up the
						// session on this request and response; false leads to the error page
						// instead of the redirect.
						result = samlSsoComponent.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp, userid);

						if (result) {
							logger.debug("Redirecting to "+fullRedirectUrl);				
							resp.sendRedirect(fullRedirectUrl);
						} else {
							sendError(resp,"User "+userid+" could not be authorized.");
						}
					} catch (AuthenticatorHookException e) {
						
						String message = e.getMessage();

						// With no exception message, the cause's class name and message become the
						// text shown to the user.
						if (message==null) {
							message=e.getCause().getClass().getName()+": "+e.getCause().getMessage();
						}

						logger.error("Authenticating user failed: ", e);
						sendError(resp,message);
					}
				}
			} catch (SAMLProcessorException e) {
				logger.error("SAML Processor threw exception",e);
				sendError(resp,"Processing saml failed: "+e.getMessage());
				return;
			} 
		}
	}

	private static boolean isBelowBaseUrl(String url, String baseUrl) {
		if (baseUrl == null || baseUrl.length() == 0) {
			return false;
		}
		String prefix = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		return url.equalsIgnoreCase(baseUrl) || url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Renders error.vm with the message and an absolute login page link made from the base URL
	 * plus the login page path.
	 */
	protected void sendError(HttpServletResponse resp, String message) throws ServletException, IOException {
		Map<String, Object> ctx= new HashMap<String,Object>();
		ctx.put("ssoMessage",message);

		String completeurl=samlSsoComponent.getAbsoluteBaseUrl()+samlSsoComponent.getLoginPageUrl();
	
		ctx.put("loginPageUrl", completeurl);

		resp.setContentType("text/html;charset=utf-8");
        renderer.render("error.vm",ctx,resp.getWriter());
	}

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req,resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req,resp);
    }
}
