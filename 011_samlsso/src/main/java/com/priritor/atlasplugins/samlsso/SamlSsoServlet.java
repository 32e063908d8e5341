/*
 * Serves both halves of a SAML login at one servlet path. A request without a SAMLResponse
 * parameter is sent to the identity provider, either as an auto-submitting HTML form or as a
 * redirect, with this servlet's own URL as the consumer address and the page to return to as relay
 * state. A request carrying a SAMLResponse is turned into a user id, and that user is handed to
 * the component's authenticator hook to open a session. The browser is then redirected to the
 * relay state only if it is relative or points inside this application.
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

public class SamlSsoServlet extends BasicServlet {
	
	private static final Logger logger= LoggerFactory.getLogger(SamlSsoServlet.class);
	
	private static final long serialVersionUID = 1L;
	
	public SamlSsoServlet (SamlSsoComponent samlSsoComponent, TemplateRenderer renderer) {
		super(samlSsoComponent, renderer);
	}
	
	@Override
	public void processRequest (HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only feeds the debug log below; nothing in the flow branches on it.
		boolean alreadyAuthenticated = "success".equals(req.getAttribute("os_authstatus"));
		if (logger.isDebugEnabled()) {
			if (alreadyAuthenticated) {
				logger.debug("Request is already authenticated");
			} else {
				logger.debug("Request is NOT authenticated");
			}
		}
		
		// Initialization and licensing are checked before any SAML work, so neither half of the
		// flow runs on an uninitialized or unlicensed component.
		if (!samlSsoComponent.isInitialized()) {
			logger.error("SAMLSsoComponent is not initialized!");
			sendError(resp, null, "SAMLSsoComponent is not initialized. Check logs for details.", null);
			return;
		}
		
		LicenseCheckResult licenseCheckResult = samlSsoComponent.checkLicense();
		if (!licenseCheckResult.isLicensed()) {
			sendError(resp, null, licenseCheckResult.getMessage(), null);
			return;
		}
		
		String defaultRedirectUrl = samlSsoComponent.getDefaultRedirectUrl();
		String baseUrl = samlSsoComponent.getAbsoluteBaseUrl();
		String idpUrl = samlSsoComponent.getIdpUrl();
		
		SAMLProcessor samlProcessor = samlSsoComponent.getSamlProcessor();
		
		String samlResponse = req.getParameter("SAMLResponse");
		if (samlResponse == null) {
			logger.debug("We have no SAML Response, so this request comes from the Client");
			// redirect to IdP
			String originalUrl = req.getParameter("redirectTo");
			if (originalUrl == null) {
				logger.debug(new StringBuilder("No original URL in request, using ").append(defaultRedirectUrl).toString());
				originalUrl = defaultRedirectUrl;
			}
			logger.debug(new StringBuilder("Original url is ").append(originalUrl).toString());
			
			// The consumer URL is this same servlet's absolute address, so the IdP's response
			// comes back through the else branch below.
			String consumerUrl = baseUrl + req.getServletPath();
			logger.debug(new StringBuilder("Consumer url is ").append(consumerUrl).toString() );
			
			
			// Redirect to SAML IdP
			try {			
				boolean omitRequestedAuthnContext = samlSsoComponent.isOmitRequestedAuthnContext();
				String relayStateParameterName = samlSsoComponent.getRelayStateParameterName();
				
				if (samlSsoComponent.isRedirectWithPOST()) {
					logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
					// The form carries the request to the IdP by POST; closing the writer ends the
					// response, so nothing may be written after it.
					String redirectForm =    samlProcessor.buildPOSTtoIdPFormHtml(consumerUrl, relayStateParameterName, originalUrl, idpUrl, omitRequestedAuthnContext);
	                logger.debug(redirectForm);
	                resp.setContentType("text/html;charset=utf-8");			    
	                PrintWriter out = resp.getWriter();			    
	                out.write(redirectForm);
	                out.close();
				} else {
					String samlRequest = samlProcessor.buildRedirectToIdPurl(req, consumerUrl, relayStateParameterName, originalUrl, idpUrl, omitRequestedAuthnContext);
	                logger.debug(new StringBuilder("Redirecting to: ").append(samlRequest).toString());
	                resp.sendRedirect(samlRequest);					
				}
				
			} catch (SAMLProcessorException e) {
				logger.error ("SAML Processor threw exception", e);
				sendError(resp, null, new StringBuilder("Processing saml failed: ").append(e.getMessage()).toString(), null);
				return;
			}
		} else {
			logger.debug("We have a SAML Response, so this request comes from the IdP");
			// We have a SAML Response, i.e. we got back from the IdP
			try {
				// A null id means the response named no user and ends in a 401; failures reported
				// as SAMLProcessorException are handled by the outer catch.
				String userid = samlProcessor.processSAMLResponseMessage(samlResponse);
								
				if (userid == null) {
					logger.warn("No user in SAML Response");
					resp.sendError(401, "There is no user in the SAML Response.");
				} else {
					userid = samlSsoComponent.transformUserid(userid);
				
					String originalUrl = req.getParameter("RelayState");
					logger.debug(new StringBuilder("RelayState parameter is ").append(originalUrl).toString());
					
					// An empty RelayState is treated the same as a missing one.
					if ( (originalUrl == null) || (originalUrl.length() == 0) ) { 
						originalUrl = defaultRedirectUrl;
						logger.warn(new StringBuilder("No original URL found in the request, redirecting to ").append(originalUrl).toString());
					}
					
					String fullRedirectUrl;
					// Three cases: a path such as "/browse" is appended to baseUrl; an absolute
					// URL passes only if isAllowedAbsoluteRedirect accepts it; anything else falls
					// back to defaultRedirectUrl, prefixed with baseUrl when it is itself a path.
					if (originalUrl.startsWith("/")) {
						fullRedirectUrl = baseUrl + originalUrl;
					} else if (isAllowedAbsoluteRedirect(originalUrl, baseUrl, defaultRedirectUrl)) {
						fullRedirectUrl = originalUrl;
					} else {
						logger.warn(new StringBuilder("RelayState ").append(originalUrl)
						    .append(" does not point to this application, redirecting to ").append(defaultRedirectUrl).toString());
						if ((defaultRedirectUrl != null) && defaultRedirectUrl.startsWith("/")) {
							fullRedirectUrl = baseUrl + defaultRedirectUrl;
						} else {
							fullRedirectUrl = defaultRedirectUrl;
						}
					}
					
					try {
						logger.debug(new StringBuilder("Trying to authorize user ").append(userid).toString());
						boolean result = false;
						
						// The redirect is sent only after the hook reports success; on false, the
						// error page is sent with the user id instead.
						result = samlSsoComponent.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp, userid);
						
						if (result) {
							logger.debug(new StringBuilder("Redirecting to ").append(fullRedirectUrl).toString());
							resp.sendRedirect(fullRedirectUrl);
						} else {
							// OK, that failed
							sendError(resp, userid, null, null);
						}
						
					} catch (AuthenticatorHookException e) {
						// Exceptions without their own message are described by their cause's
						// class name and message.
						String message = e.getMessage();
						if (message == null) {
							message = new StringBuilder(e.getCause().getClass().getName()).append(": ")
							    .append(e.getCause().getMessage()).toString(); 
						}
						logger.error("Authenticating user failed: " , e);
						sendError(resp, null, message, null);				
					}
				}			
			} catch (SAMLProcessorException e) {
				logger.error ("SAML Processor threw exception", e);
				sendError(resp, null, new StringBuilder("Processing saml failed: ").append(e.getMessage()).toString(), null);
				return;
			}
			
					
		}		
	}

	/**
	 * Accepts the configured default verbatim; otherwise it requires a non-empty base and a URL
	 * that equals the base or continues it with '/', '?' or '#'. A trailing slash is trimmed
	 * first, so with baseUrl "base/", both "base/page" and "base?q" pass while "basement" fails,
	 * even though a bare prefix match would accept it.
	 */
	private static boolean isAllowedAbsoluteRedirect(String url, String baseUrl, String defaultRedirectUrl) {
		if (url.equals(defaultRedirectUrl)) {
			return true;
		}
		if ((baseUrl == null) || (baseUrl.length() == 0)) {
			return false;
		}
		String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return url.equals(base) || url.startsWith(base + "/") || url.startsWith(base + "?") || url.startsWith(base + "#");
	}
}
