/*
 * Handles every SAML single sign-on request through processRequest, which first turns one-shot
 * success or failure markers in the session into an error page, then requires an initialized
 * service and a valid license. A request that carries the SSO token parameter is a second pass:
 * the token is resolved to a userid through SSOTokenStore and a session is established. With no
 * token, a request without SAMLResponse comes from the browser and is sent to an IdP or shown an
 * IdP selection page. A request with SAMLResponse comes from the IdP: it is validated, the user is
 * prepared, and the browser is redirected to the RelayState target. When preparing the user adds
 * or changes it, the browser is sent back here with a token so the changes take effect before the
 * session is set up.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.UserPreparationException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;
import com.priritor.samlprocessor.SAMLResponseContent;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Servlet for SSO.
 * 
 * Several URLs: - without any parameters: called from the client, without saml data, may have parameters idp and idpbyemail for idp selection. - with saml response data
 * : called from IdP, has saml response parameter, parameter RelayState contains URL relative to application base url - with sso token: redirect issued by this servlet
 * after the user was created or modified
 * 
 * All of the calls can have a parameter "redirectTo", which indicates that the user should be redirected to that URL after successful SSO. This parameter has to be returned
 * to the IdP as RelayState, which is then added as parameter "RelayState" to the request containing the SAMLResponse.
 * 
 */
public class SamlSsoServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

	private final LicenseChecker licenseChecker;

	public static final String IDP_COOKIE_NAME = "selectedidp";

	/**
	 * 1 * 365 * 24 * 60 * 60 = 31,536,000 seconds, given to Cookie.setMaxAge when an explicit idp
	 * parameter is remembered.
	 */
	public static final int IDP_COOKIE_LIFETIME = 1 * 365 * 24 * 60 * 60; // 1year

	/**
	 * Read by processRequest to pick the token branch, and written into the redirect that
	 * processRequestFromIdP builds after a user was added or changed.
	 */
	public static final String SSO_TOKEN_PARAMETER = "ssoservlettoken";

	/**
	 * processRequest reads and removes both markers on every request, so each marker produces at
	 * most one error page.
	 */
	public static final String SESSION_ATTRIBUTE_SUCCESS = "SAMLSSO-SUCCESS";
	public static final String SESSION_ATTRIBUTE_FAILURE = "SAMLSSO-FAILURE";

	/**
	 * The same store issues tokens in processRequestFromIdP (getSsoToken) and resolves them in
	 * processRequest (getUseridFromSsoToken).
	 */
	private final SSOTokenStore tokenStore;

	private static final long serialVersionUID = 1L;

	public SamlSsoServlet(SamlSsoService samlSsoService, PluginConfiguration pluginConfiguration, LicenseChecker licenseChecker, TemplateRenderer renderer) {
		super(samlSsoService, pluginConfiguration, renderer);
		this.licenseChecker = licenseChecker;
		tokenStore = SSOTokenStore.getInstance();
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// getSession() creates a session when none exists, so the marker lookups below always have
		// a session to read.
		HttpSession session = req.getSession();

		// Both attributes are removed before anything is decided, so a leftover marker is consumed
		// even when the other one is the one reported.
		Object success = session.getAttribute(SESSION_ATTRIBUTE_SUCCESS);
		session.removeAttribute(SESSION_ATTRIBUTE_SUCCESS);
		String failure = (String) session.getAttribute(SESSION_ATTRIBUTE_FAILURE);
		session.removeAttribute(SESSION_ATTRIBUTE_FAILURE);
		if (success != null) {
			sendServiceDeskError(resp, "Success marker was found in session, seems like you wanted to logout");
			return;
		} else if (failure != null) {
			sendServiceDeskError(resp, failure);
			return;
		}

		// Only the debug logging below uses this flag; the flow does not branch on it.
		boolean alreadyAuthenticated = "success".equals(req.getAttribute("os_authstatus"));
		if (logger.isDebugEnabled()) {
			if (alreadyAuthenticated) {
				logger.debug("Request is already authenticated");
			} else {
				logger.debug("Request is NOT authenticated");
			}
		}

		// Initialization is checked before the license, so an uninitialized service reports that
		// error even when the license would also fail.
		if (!samlSsoService.isInitialized()) {
			logger.error("SAMLSsoComponent is not initialized!");
			sendError(resp, null, "SAMLSsoComponent is not initialized. Check logs for details.", null);
			return;
		}

		LicenseChecker.LicenseCheckResult lc = licenseChecker.checkLicense();
		if (!lc.isLicensed()) {
			sendError(resp, null, lc.getMessage(), null);
			return;
		}

		String token = req.getParameter(SSO_TOKEN_PARAMETER);
		if (token != null) {
			logger.debug("Loading userid from token");
			// Returns null for a token the store does not know, which leads to the error page
			// below.
			String userid = tokenStore.getUseridFromSsoToken(token);
			if (userid == null) {
				logger.warn("Could not find a userid with token {}", token);
				sendError(resp, null, "Could not find a userid for the token provided", null);
			} else {
				try {
					logger.debug("Trying to authorize user " + userid);
					boolean authenticationSuccessful = false;
					// The last argument decides from configuration whether a remember-me cookie is
					// set together with the session.
					authenticationSuccessful = samlSsoService.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp, userid, pluginConfiguration.isSetRememberMeCookie());
					if (authenticationSuccessful) {
						// In this pass RelayState is the full redirect URL that
						// processRequestFromIdP URL-encoded; getParameter returns it already
						// decoded.
						String redirectTo = req.getParameter("RelayState");
						String decoded = redirectTo;
						logger.debug("Redirecting to " + decoded);
						resp.sendRedirect(decoded);
					} else {
						// Only the userid is passed; message and exception are null.
						sendError(resp, userid, null, null);
					}
				} catch (AuthenticatorHookException e) {
					String message = e.getMessage();
					if (message == null) {
						// Without its own message, the text is built from the cause, for example
						// "java.lang.IllegalStateException: <cause message>".
						message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
					}

					logger.error("Authenticating user failed: ", e);
					sendError(resp, null, message, e);
				}
			}
		} else {
			// Without a token, the presence of SAMLResponse alone decides whether the request came
			// from the browser or from the IdP.
			String samlResponse = req.getParameter("SAMLResponse");
			if (samlResponse == null) {
				processRequestFromClient(req, resp);
			} else {
				processRequestFromIdP(req, resp, samlResponse);
			}
		}
	}

	/**
	 * Decides which IdP to use, or which selection page to show, and starts the SAML login by
	 * redirect or by an auto-submitting POST form.
	 */
	private void processRequestFromClient(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.debug("We have no SAML Response, so this request comes from the Client");
		SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();
		String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
		String originalUrl = req.getParameter("redirectTo");
		// The literal string "null" is treated like a missing parameter and replaced by the
		// configured default URL.
		if (originalUrl == null || originalUrl.equals("null")) {
			logger.debug("No original URL in request, using {}", defaultRedirectUrl);
			originalUrl = defaultRedirectUrl;
		}
		logger.debug("Original url is {}", originalUrl);

		String issuerUrl = req.getParameter("issuer");
		// An empty issuer is normalized to null before it reaches the SAML processor.
		if (issuerUrl != null && issuerUrl.isEmpty()) {
			issuerUrl = null;
		}

		// Explicit page requests come first: selectidp wins over idpbyemail, and both are handled
		// before any idp parameter or cookie is read.
		if (req.getParameter("selectidp") != null) {
			logger.debug("selectidp parameter is present, rendering selection page");
			sendIdpSelectionPage(resp, originalUrl, 0);
			return;
		} else if (req.getParameter("idpbyemail") != null) {
			logger.debug("idpbyemail parameter is present, rendering selection by email page");
			sendIdpSelectionByEmailPage(resp, originalUrl);
			return;
		}
		int idpid = 0;
		// we have no saml response, so we're on the client side
		// check if idp parameter is set or cookie of selected idp is set

		int idpidFromCookie = 0;
		String idpIdString = req.getParameter("idp");

		// An idp parameter takes priority; the cookie is only read when the parameter is absent.
		if (idpIdString != null) {
			try {
				idpid = Integer.parseInt(idpIdString);
			} catch (NumberFormatException e) {
				logger.error("IDP id {} is invalid", idpIdString);
				sendError(resp, null, "IDP id " + idpIdString + "is invalid", e);
				return;
			}
		} else {
			Cookie[] cookies = req.getCookies();
			if (cookies != null) {
				// The loop stops at the first cookie named selectedidp; a value that is not a
				// number leaves the cookie id at 0.
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].getName().equals(IDP_COOKIE_NAME)) {
						if (cookies[i].getValue() != null) {
							try {
								idpidFromCookie = Integer.parseInt(cookies[i].getValue());
								logger.debug("Found idp {} in cookie", idpidFromCookie);
							} catch (NumberFormatException e) {
								logger.warn("Cookie value {} is not parseable, setting id to 0.", cookies[i].getValue());
								idpidFromCookie = 0;
							}
						}
						break;
					}
				}
			}
		}
		// With no id, the selection page wins if enabled; otherwise by-email selection uses a
		// nonzero cookie id or shows the email page; otherwise IdP 1. Example: no parameter,
		// cookie "3", selection off, by-email on gives idpid 3. A parameter idp=0 also ends up
		// here.
		if (idpid == 0) {
			// no idp id found
			if (pluginConfiguration.isEnableIdPSelection()) {
				// idp selection is enabled
				sendIdpSelectionPage(resp, originalUrl, idpidFromCookie);
				return;
			} else if (pluginConfiguration.isEnableIdPSelectionByEmailAddress()) {
				// idp selection by email
				if (idpidFromCookie == 0) {
					// no idp set in cookie
					sendIdpSelectionByEmailPage(resp, originalUrl);
					return;
				} else {
					// idp from cookie is set
					idpid = idpidFromCookie;
				}
			} else {
				logger.debug("Using default IdP 1");
				// no idp id from request or cookie
				idpid = 1;
			}
		} else {
			// idp from request, set the cookie
			Cookie newCookie = new Cookie("selectedidp", String.valueOf(idpid));
			newCookie.setMaxAge(IDP_COOKIE_LIFETIME);
			resp.addCookie(newCookie);
		}

		// Every parameter except redirectTo is passed on, since originalUrl is given separately;
		// getParameter keeps only the first value of a repeated parameter.
		@SuppressWarnings("rawtypes")
		Enumeration paramNames = req.getParameterNames();

		Map<String, String> paramMap = new HashMap<String, String>();

		while (paramNames.hasMoreElements()) {
			String paramName = (String) paramNames.nextElement();
			if (!paramName.equals("redirectTo")) {
				paramMap.put(paramName, req.getParameter(paramName));
			}
		}
		try {
			// Configuration chooses between an HTML form that posts to the IdP and a plain HTTP
			// redirect to a URL built by the processor.
			if (pluginConfiguration.isRedirectWithPOST()) {
				logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
				String redirectForm = samlProcessor.buildPOSTtoIdPFormHtml(originalUrl, idpid, issuerUrl, paramMap);
				logger.debug(redirectForm);
				resp.setContentType("text/html;charset=utf-8");
				PrintWriter out = resp.getWriter();
				out.write(redirectForm);
				out.close();
			} else {
				String samlRequest = samlProcessor.buildRedirectToIdPurl(req, originalUrl, idpid, issuerUrl, paramMap);
				logger.debug("Redirecting to: " + samlRequest);
				resp.sendRedirect(samlRequest);
			}
		} catch (SAMLProcessorException e) {
			logger.error("SAML Processor threw exception", e);
			sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
		}
	}

	/**
	 * Validates the SAML response, checks that the redirect target lies under the base URL,
	 * prepares the user and then establishes a session, either directly or through a token round
	 * trip.
	 */
	private void processRequestFromIdP(HttpServletRequest req, HttpServletResponse resp, String samlResponse) throws ServletException, IOException {
		String baseUrl = samlSsoService.getAbsoluteBaseUrl();
		String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
		SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();
		logger.debug("We have a SAML Response, so this request comes from the IdP");
		try {

			SAMLResponseContent responseContent = samlProcessor.processSAMLResponseMessage(samlResponse);
			// An unsuccessful response shows its reason, and the user is neither prepared nor
			// logged in.
			if (!responseContent.isSuccess()) {
				sendError(resp, null, responseContent.getReason(), null);
				return;
			}
			String userid = responseContent.getUserid();

			String originalUrl = req.getParameter("RelayState");
			logger.debug("RelayState parameter is " + originalUrl);
			// A missing or empty RelayState falls back to the configured default redirect URL.
			if (originalUrl == null || originalUrl.length() == 0) {
				originalUrl = defaultRedirectUrl;
				logger.warn("No original URL found in the request, redirecting to " + originalUrl);
			}
			String fullRedirectUrl;
			if (originalUrl.startsWith("/")) {
				fullRedirectUrl = baseUrl + originalUrl;
			} else {
				fullRedirectUrl = originalUrl;
			}
			String rest = fullRedirectUrl.startsWith(baseUrl) ? fullRedirectUrl.substring(baseUrl.length()) : null;
			if (rest == null || !(rest.isEmpty() || baseUrl.endsWith("/") || "/?#".indexOf(rest.charAt(0)) >= 0)) {
				logger.warn("Redirect URL {} is invalid!", fullRedirectUrl);
				String message = "Redirect URL " + fullRedirectUrl + " does not belong to the base URL " + baseUrl + ", not redirecting.";
				sendError(resp, null, message, null);
				return;
			} else if (fullRedirectUrl.contains("@")) {
				logger.warn("Redirect URL {} is invalid!", fullRedirectUrl);
				String message = "Redirect URL " + fullRedirectUrl + " contains invalid @-character, not redirecting.";
				sendError(resp, null, message, null);
				return;
			}
			logger.debug("Redirect URL {} is valid");

			// Targets under /servicedesk/customer are logged in through the configured
			// authenticator and a samlssotoken parameter instead of through the authenticator
			// hook.
			if (fullRedirectUrl.contains("/servicedesk/customer")) {
				boolean hasAuthenticator = samlSsoService.checkForSamlSsoAuthenticator();
				if (hasAuthenticator) {
					// An earlier samlssotoken is stripped first, for example
					// ".../portal?samlssotoken=abc" becomes ".../portal?" and then ".../portal".
					if (fullRedirectUrl.contains("samlssotoken=")) {
						fullRedirectUrl = fullRedirectUrl.replaceAll("samlssotoken=.*&", "");
						fullRedirectUrl = fullRedirectUrl.replaceAll("samlssotoken=.*$", "");
						fullRedirectUrl = fullRedirectUrl.replaceAll("\\?$", "");
						logger.debug("removed existing samlssotoken from URL {}", fullRedirectUrl);
					}
					Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
					logger.debug("We have a SamlSsoAuthenticator, redirecting to {} with samlssotoken-parameter", fullRedirectUrl);
					try {
						// The method is found by reflection on the runtime class, so any
						// configured authenticator with a public getSsoToken(String) is accepted.
						Method method = authenticator.getClass().getMethod("getSsoToken", String.class);
						Object ret = method.invoke(authenticator, userid);
						logger.debug("getSsoToken returned {}", ret instanceof String ? "a token" : ret);
						if (ret instanceof String) {
							String ssoToken = (String) ret;
							String redirectUrlWithToken;
							// The token joins an existing query with '&', otherwise it starts a
							// new one with '?'.
							if (fullRedirectUrl.contains("?")) {
								redirectUrlWithToken = fullRedirectUrl + "&samlssotoken=" + ssoToken;
							} else {
								redirectUrlWithToken = fullRedirectUrl + "?samlssotoken=" + ssoToken;
							}
							logger.debug("Redirecting to {} with samlssotoken", fullRedirectUrl);
							// update the user from the SAML response
							samlSsoService.prepareUser(responseContent, true, true);
							resp.sendRedirect(redirectUrlWithToken);
							return;
						} else {
							throw new SAMLProcessorException("addUserToSsoMap did not return a String but a " + ret.getClass().getName());
						}
					} catch (NoSuchMethodException e) {
						// Every reflection failure becomes a SAMLProcessorException, so it ends in
						// the same error page as a bad SAML response; InvocationTargetException is
						// unwrapped to its cause.
						throw new SAMLProcessorException(e);
					} catch (IllegalAccessException e) {
						throw new SAMLProcessorException(e);
					} catch (IllegalArgumentException e) {
						throw new SAMLProcessorException(e);
					} catch (InvocationTargetException e) {
						throw new SAMLProcessorException(e.getCause());
					}
				} else {
					// We have no SamlSsoAuthenticator, so there is no way to SSO into Service Desk
					sendError(resp, userid, "SingleSignOn for JIRA Service Desk requires a SamlSsoAuthenticator which is not configured.", null);
					return;
				}
			} else {
				logger.debug("This is no SamlSsoAuthenticator, using the AuthenticatorHook");

			}
			boolean addedOrUpdated = false;
			try {
				// A true result means the user was added or modified, which sends the flow through
				// the token redirect below instead of logging in here.
				addedOrUpdated = samlSsoService.prepareUser(responseContent, true, false);
			} catch (UserPreparationException e) {
				logger.error("Preparing User failed", e);
				sendError(resp, null, e.getMessage(), e);
				return;
			}
			// An unchanged user is logged in on this request and redirected straight to the
			// validated target.
			if (!addedOrUpdated) {
				try {
					logger.debug("Trying to authorize user " + userid);
					boolean authenticationSuccessful = false;
					authenticationSuccessful = samlSsoService.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp, userid, pluginConfiguration.isSetRememberMeCookie());
					if (authenticationSuccessful) {
						logger.debug("Redirecting to " + fullRedirectUrl);
						resp.sendRedirect(fullRedirectUrl);
					} else {
						sendError(resp, userid, null, null);
					}
				} catch (AuthenticatorHookException e) {
					String message = e.getMessage();
					if (message == null) {
						message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
					}
					logger.error("Authenticating user failed: ", e);
					sendError(resp, null, message, e);
				}
			} else {
				// modified or added the user, let's redirect again
				String token = tokenStore.getSsoToken(userid);
				String urlForRedirect = baseUrl + "/plugins/servlet/samlsso?" + SSO_TOKEN_PARAMETER + "=" + token + "&RelayState=" + URLEncoder.encode(fullRedirectUrl, "UTF-8");
				logger.debug("User is modified, redirecting again to have changes active {}", fullRedirectUrl);
				resp.sendRedirect(urlForRedirect);
			}

		} catch (SAMLProcessorException e) {
			logger.error("SAML Processor threw exception", e);
			sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
		} catch (UserPreparationException e) {
			logger.error("Updating or creating user failed.", e);
			sendError(resp, null, "Updating or creating user failed. " + e.getMessage(), null);
		}
	}

	/**
	 * Renders the email-based IdP chooser, handing the template a JSON map from hashed email
	 * domain to IdP id plus the SSO and login URLs.
	 */
	protected void sendIdpSelectionByEmailPage(HttpServletResponse response, String originalUrl) throws ServletException, IOException {
		// clear last selected idp
		Cookie cookie = new Cookie(SamlSsoServlet.IDP_COOKIE_NAME, "");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
		Map<String, Integer> domainIdMap = pluginConfiguration.getEmailDomainIdMap();
		// Keys are the Utils.hashSHA256 results for each configured domain and values are the IdP
		// ids; the comma goes before every entry but the first, and an empty map gives "{  }".
		StringBuffer jsonSB = new StringBuffer();
		jsonSB.append("{ ");
		boolean first = true;
		for (String emailDomain : domainIdMap.keySet()) {
			if (first)
				first = false;
			else
				jsonSB.append(",");

			jsonSB.append("\"").append(Utils.hashSHA256(emailDomain)).append("\": ").append(domainIdMap.get(emailDomain));
		}
		jsonSB.append(" }");
		String jsonString = jsonSB.toString();

		Map<String, Object> ctx = new HashMap<String, Object>();
		// The id position holds the literal text IDPID, and the target is URL-encoded as
		// redirectTo.
		String ssourl = samlSsoService.getConsumerUrl() + "?idp=IDPID&redirectTo=" + URLEncoder.encode(originalUrl, "UTF-8");
		// The original URL is URL-encoded and passed as os_destination on the login page URL.
		String loginurl = samlSsoService.getAbsoluteLoginPageUrl() + "&os_destination=" + URLEncoder.encode(originalUrl, "UTF-8");
		ctx.put("loginurl", loginurl);
		ctx.put("ssourl", ssourl);
		ctx.put("emailDomainMap", jsonString);

		response.setContentType("text/html;charset=utf-8");
		String template = pluginConfiguration.getIdpByEmailPageTemplate();

		String result = renderer.renderFragment(template, ctx);
		// The rendered fragment goes through Utils.unescapeHTML before it is written.
		result = Utils.unescapeHTML(result);
		logger.debug(template);
		logger.debug(result);

		response.getWriter().write(result);

	}

	/**
	 * Renders the IdP list, giving each configured IdP its own SSO link and marking the one whose
	 * id matches the cookie value as preselected.
	 */
	protected void sendIdpSelectionPage(HttpServletResponse resp, String originalUrl, int idpFromCookie) throws ServletException, IOException {
		// clear last selected idp
		Cookie cookie = new Cookie(SamlSsoServlet.IDP_COOKIE_NAME, "");
		cookie.setMaxAge(0);
		resp.addCookie(cookie);

		String fragment = pluginConfiguration.getIdpSelectionPageTemplate();

		Map<String, Object> ctx = new HashMap<String, Object>();
		String loginurl = samlSsoService.getAbsoluteLoginPageUrl() + "&os_destination=" + URLEncoder.encode(originalUrl, "UTF-8");
		ctx.put("loginurl", loginurl);
		ctx.put("ssourl", samlSsoService.getSSOUrl());

		String idpUrlFromCookie = null;
		String nameFromCookie = null;
		String descriptionFromCookie = null;
		List<IdpConfiguration> idps = pluginConfiguration.getIdpConfigurations();
		// setSsoUrl is called on each IdpConfiguration object itself; idpFromCookie 0 matches only
		// an IdP whose id is 0.
		for (IdpConfiguration current : idps) {
			String idpurl = samlSsoService.getConsumerUrl() + "?idp=" + current.getId() + "&redirectTo=" + URLEncoder.encode(originalUrl, "UTF-8");
			current.setSsoUrl(idpurl);
			if (current.getId().intValue() == idpFromCookie) {
				idpUrlFromCookie = idpurl;
				nameFromCookie = current.getName();
				descriptionFromCookie = current.getDescription();
			}
		}
		ctx.put("idps", idps);
		ctx.put("selectedUrl", idpUrlFromCookie);
		ctx.put("selectedName", nameFromCookie);
		ctx.put("selectedDescription", descriptionFromCookie);
		// True only when some IdP id matched the cookie value; otherwise all three selected values
		// stay null.
		ctx.put("idpSelected", idpUrlFromCookie != null);
		logger.debug("Last selected idp is {}", nameFromCookie);
		resp.setContentType("text/html;charset=utf-8");
		String result = renderer.renderFragment(fragment, ctx);
		result = Utils.unescapeHTML(result);
		resp.getWriter().write(result);
	}
}
