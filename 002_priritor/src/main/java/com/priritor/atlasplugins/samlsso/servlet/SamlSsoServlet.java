/*
 * Runs the SAML single sign-on round trip for one servlet endpoint. A request without a SAML
 * response is sent to an identity provider, either by redirect or by an auto-submitting POST form,
 * or first through an IdP selection page. A request carrying a SAMLResponse is validated and
 * turned into a logged-in user, and a request carrying an issued token is resolved back to a
 * userid and authenticated. processRequest picks one of these paths after checking one-shot
 * session markers, service initialization and the license. Redirect targets are either relative
 * paths prefixed with the absolute base URL or absolute URLs that must pass belongsToBaseUrl, and
 * the chosen IdP id is carried between requests in the "selectedidp" cookie.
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

public class SamlSsoServlet extends BasicServlet {
	private static final Logger logger = LoggerFactory
			.getLogger(SamlSsoServlet.class);

	/**
	 * Consulted on every request that gets past the initialization check; an unlicensed result
	 * ends the request with the checker's message.
	 */
	private final LicenseChecker licenseChecker;

	public static final String IDP_COOKIE_NAME = "selectedidp";
	/**
	 * Query parameter naming a token from tokenStore.getSsoToken; processRequestFromIdP puts it
	 * into a second redirect to this servlet, and processRequest resolves it back to a userid.
	 */
	public static final String SSO_TOKEN_PARAMETER = "ssoservlettoken";
	/**
	 * Session markers that are read and removed at the start of processRequest; either one being
	 * present ends that request with a service desk error page.
	 */
	public static final String SESSION_ATTRIBUTE_SUCCESS = "SAMLSSO-SUCCESS";
	public static final String SESSION_ATTRIBUTE_FAILURE = "SAMLSSO-FAILURE";

	/**
	 * Shared singleton that maps a userid to a token and back across requests, so a token issued
	 * on one request can be resolved on a later one.
	 */
	private final SSOTokenStore tokenStore;

	private static final long serialVersionUID = 1;

	public SamlSsoServlet(SamlSsoService samlSsoService,
			PluginConfiguration pluginConfiguration,
			LicenseChecker licenseChecker, TemplateRenderer renderer) {
		super(samlSsoService, pluginConfiguration, renderer);
		this.licenseChecker = licenseChecker;

		tokenStore = SSOTokenStore.getInstance();
	}

	@Override
	public void processRequest(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {

		final HttpSession session = req.getSession();
		// Each marker is removed right after it is read, so it affects only the next request that
		// reaches this servlet.
		final Object success = session.getAttribute(SESSION_ATTRIBUTE_SUCCESS);
		session.removeAttribute(SESSION_ATTRIBUTE_SUCCESS);
		final String failure = (String) session
				.getAttribute(SESSION_ATTRIBUTE_FAILURE);
		session.removeAttribute(SESSION_ATTRIBUTE_FAILURE);

		if (success != null) {
			sendServiceDeskError(resp,
					"Success marker was found in session, seems like you wanted to logout");
			return;
		} else if (failure != null) {
			sendServiceDeskError(resp, failure);
			return;
		}

		// Only feeds the debug log here; an already authenticated request still goes through the
		// full flow below.
		final boolean alreadyAuthenticated = "success"
				.equals(req.getAttribute("os_authstatus"));
		if (logger.isDebugEnabled()) {
			if (alreadyAuthenticated) {
				logger.debug("Request is already authenticated");
			} else {
				logger.debug("Request is NOT authenticated");
			}
		}

		if (!samlSsoService.isInitialized()) {
			logger.error("SAMLSsoComponent is not initialized!");
			sendError(resp, null,
					"SAMLSsoComponent is not initialized. Check logs for details.", null);
			return;
		}

		final LicenseChecker.LicenseCheckResult lc = licenseChecker.checkLicense();
		if (!lc.isLicensed()) {
			sendError(resp, null, lc.getMessage(), null);
			return;
		}

		// Dispatch order: a token parameter wins over a SAMLResponse, and with neither the client
		// is sent to the IdP.
		final String token = req.getParameter(SSO_TOKEN_PARAMETER);
		if (token == null) {
			final String samlResponse = req.getParameter("SAMLResponse");
			if (samlResponse == null) {
				// No SAMLResponse in the incoming request, so the client has
				// to be sent to the IdP
				processRequestFromClient(req, resp);
			} else {
				// Ok, we have a SAMLResponse and should analyze it. We expect,
				// to receive a valid RelayState paramter.
				processRequestFromIdP(req, resp, samlResponse);
			}
		} else { // A token was issued for the user, authenticate and redirect
			logger.debug("Loading userid from token");
			// A null result means the token is unknown to the store, which ends the request with
			// an error instead of authenticating.
			String userid = tokenStore.getUseridFromSsoToken(token);
			if (userid == null) {
				logger.warn("Could not find a userid with token {}", token);
				sendError(resp, null, "Could not find a userid for the token provided", null);
			} else {
				try {
					logger.debug("Trying to authorize user " + userid);
					boolean authenticationSuccessful = false;
					authenticationSuccessful = samlSsoService.getAuthenticatorHook()
							.authoriseUserAndEstablishSession(req, resp, userid);

					if (authenticationSuccessful) {
						// RelayState is URL-decoded here because processRequestFromIdP URL-encodes
						// it when it builds the token redirect. For example, "%2Fbrowse%2FX-1"
						// decodes to "/browse/X-1" and becomes baseUrl + "/browse/X-1"; an absent
						// or empty value falls back to the default redirect URL.
						String redirectTo = req.getParameter("RelayState");
						String decoded = (redirectTo == null) ? null
								: URLDecoder.decode(redirectTo, "UTF-8");
						if ((decoded == null) || (decoded.length() == 0)) {
							decoded = pluginConfiguration.getDefaultRedirectUrl();
						}
						final String baseUrl = samlSsoService.getAbsoluteBaseUrl();
						if (decoded.startsWith("/")) {
							decoded = baseUrl + decoded;
						} else if (!belongsToBaseUrl(decoded, baseUrl)) {
							logger.warn("Redirect URL {} is invalid!", decoded);
							sendError(resp, null, "Redirect URL " + decoded
									+ " does not belong to the base URL " + baseUrl
									+ ", not redirecting.", null);
							return;
						}
						logger.debug("Redirecting to " + decoded);
						resp.sendRedirect(decoded);
					} else {
						// unsuccessful login - back to login page.
						sendError(resp, userid, null, null);
					}
				}

				catch (final AuthenticatorHookException e) {

					// When the exception carries no message, one is built from the cause's class
					// name and message, so the error page has text to show.
					String message = e.getMessage();
					if (message == null) {
						message = e.getCause().getClass().getName() + ": "
								+ e.getCause().getMessage();
					}

					logger.error("Authenticating user failed: ", e);
					sendError(resp, null, message, e);
				}
			}
		}
	}

	/**
	 * Picks the original URL and the IdP, then sends the AuthnRequest. It may render the selection
	 * page instead, and it returns after writing exactly one response.
	 */
	private void processRequestFromClient(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		logger.debug("We have no SAML Response, so this request comes from the Client");
		// The client sent a HTTP request. Lets take get the related url and
		// send an AuthnRequest to the IdP

		final SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();
		final String defaultRedirectUrl = pluginConfiguration
				.getDefaultRedirectUrl();
		String originalUrl = req.getParameter("redirectTo");
		// The literal string "null" is treated the same as an absent parameter, so both fall back
		// to the default redirect URL.
		if ((originalUrl == null) || originalUrl.equals("null")) {
			logger.debug("No original URL in request, using {}",
					defaultRedirectUrl);
			originalUrl = defaultRedirectUrl;
		}
		logger.debug("Original url is {}", originalUrl);

		// The explicit selectidp parameter always shows the selection page, with IdP 1 passed in
		// as the preselected id.
		if (req.getParameter("selectidp") != null) {
			logger.debug("selectidp parameter is present, rendering selection page");
			sendIdpSelectionPage(resp, originalUrl, 1);
			return;
		}

		// Let's try to parse the selected IdP from req
		int idpid = 0;
		// idpid 0 means no IdP was chosen in this request; idpidFromCookie is used only to
		// preselect an entry on the selection page.
		int idpidFromCookie = 0;
		final String idpIdString = req.getParameter("idp");
		// An explicit idp parameter takes precedence over the cookie, and a non-numeric value ends
		// the request with an error.
		if (idpIdString != null) {
			try {
				idpid = Integer.parseInt(idpIdString);
				final Cookie idpCookie = new Cookie(IDP_COOKIE_NAME,
						idpIdString);
				idpCookie.setMaxAge(60 * 60 * 24); // one day
			} catch (final NumberFormatException e) {
				logger.error("IDP id {} is invalid", idpIdString);
				sendError(resp, null, "IDP id " + idpIdString + "is invalid",
						e);
				return;
			}
		} else {
			// try to read from cookie
			Cookie[] cookies = req.getCookies();
			// Only the first cookie named selectedidp is used, because setting i to cookies.length
			// stops the loop. An unparseable value counts as 0, which means no preselection.
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].getName().equals(IDP_COOKIE_NAME)) {
						if (cookies[i].getValue() != null) {
							try {
								idpidFromCookie = Integer.parseInt(cookies[i]
										.getValue());
								logger.debug("Found idp {} in cookie",
										idpidFromCookie);
							} catch (final NumberFormatException e) {
								logger.warn(
										"Cookie value {} is not parseable, setting id to 0.",
										cookies[i].getValue());
								idpidFromCookie = 0;
							}
						}
						// finish loop
						i = cookies.length;
					}
				}
			}
		}

		// With no IdP chosen, the selection page is shown when it is enabled. Otherwise IdP 1 is
		// used, and no cookie is written for it.
		if (idpid == 0) {
			if (pluginConfiguration.isEnableIdPSelection()) {
				sendIdpSelectionPage(resp, originalUrl, idpidFromCookie);
				return;
			}
			logger.debug("IdP selection page is disabled, using IdP 1");
			idpid = 1;
		} else {
			// We have a idpid send redirect url. Store selected
			// idpid in cookie
			final Cookie newCookie = new Cookie(IDP_COOKIE_NAME,
					String.valueOf(idpid));
			// 60 * 60 * 72 = 259200 seconds, so a request with "idp=2" leaves selectedidp=2 for
			// three days.
			newCookie.setMaxAge(60 * 60 * 72); // 3 days
			resp.addCookie(newCookie);
		}

		// Both transports hand originalUrl and idpid to the SAMLProcessor. The POST variant writes
		// the returned HTML form as the response body, and the other variant redirects to the URL
		// the processor builds.
		try {
			// Ok, we know the IdP. Render and send the AuthnRequest

			// Redirect or POST response to IdP. Check, if redirectWithPost is
			// active
			if (pluginConfiguration.isRedirectWithPOST()) {
				logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
				final String redirectForm = samlProcessor
						.buildPOSTtoIdPFormHtml(originalUrl, idpid);
				logger.debug(redirectForm);
				resp.setContentType("text/html;charset=utf-8");
				final PrintWriter out = resp.getWriter();
				out.write(redirectForm);
				out.close();
			} else {
				final String samlRequest = samlProcessor.buildRedirectToIdPurl(
						req, originalUrl, idpid);
				logger.debug("Redirecting to: " + samlRequest);
				resp.sendRedirect(samlRequest);
			}
			return;
		} catch (final SAMLProcessorException e) {
			logger.error("SAML Processor threw exception", e);
			sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
		}
	}

	/**
	 * Validates the SAMLResponse and resolves a redirect target inside the base URL. It then
	 * either hands a Service Desk URL a samlssotoken or logs the user in through the authenticator
	 * hook, with a token round trip when the user was just created or changed.
	 */
	private void processRequestFromIdP(final HttpServletRequest req,
			final HttpServletResponse resp, final String samlResponse)
			throws ServletException,
			IOException {
		final String baseUrl = samlSsoService.getAbsoluteBaseUrl();
		final String defaultRedirectUrl = pluginConfiguration
				.getDefaultRedirectUrl();
		final SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();

		logger.debug("We have a SAML Response, so this request comes from the IdP");
		try {
			final SAMLResponseContent responseContent = samlProcessor
					.processSAMLResponseMessage(samlResponse);
			// A response that parsed but does not report success ends the request with the reason
			// the processor gives.
			if (!responseContent.isSuccess()) {
				sendError(resp, null, responseContent.getReason(), null);
				return;
			}

			final String userid = responseContent.getUserid();

			// Let's redirect to the original destination, which should be
			// contained in the relayState-Parameter
			String originalUrl = req.getParameter("RelayState");
			logger.debug("RelayState parameter is " + originalUrl);
			if ((originalUrl == null) || (originalUrl.length() == 0)) {
				originalUrl = defaultRedirectUrl;
				logger.warn("No original URL found in the request, redirecting to "
						+ originalUrl);
			}
			String fullRedirectUrl;
			// Check the originalUrl for a relative path. If its relative, we
			// prepend the applications base-URL
			if (originalUrl.startsWith("/")) {
				fullRedirectUrl = baseUrl + originalUrl;
			} else { // if not, we check, if the url is valid, which means that
						// it is starting with the applications baseUrl
				fullRedirectUrl = originalUrl;
				// An absolute target is accepted only if it lies under the base URL; otherwise
				// nothing is redirected and an error page is sent.
				if (!belongsToBaseUrl(fullRedirectUrl, baseUrl)) {
					logger.warn("Redirect URL {} is invalid!", fullRedirectUrl);
					final String message = "Redirect URL " + fullRedirectUrl
							+ " does not belong to the base URL " + baseUrl
							+ ", not redirecting.";
					sendError(resp, null, message, null);
					return;
				}
				logger.debug("Redirect URL {} is valid", fullRedirectUrl);
			}

			// Service Desk customer URLs are not logged in here. The user is prepared and the URL
			// gets a samlssotoken parameter, which requires the configured Seraph authenticator to
			// provide getSsoToken.
			if (fullRedirectUrl.contains("/servicedesk/customer")) {
				final boolean hasAuthenticator = samlSsoService
						.checkForSamlSsoAuthenticator();
				if (hasAuthenticator) {

					// If we redirect to a Jira ServiceDesk urls and the
					// SamlSsoAuthenticator is in use, we get a token from the
					// authenticators getSsoToken() and pass it as the
					// samlssotoken-parameter to the url
					if (fullRedirectUrl.contains("samlssotoken=")) {
						// Any existing samlssotoken is stripped before a new one is appended. The
						// first pattern removes from "samlssotoken=" up to the last following '&',
						// the second removes it up to the end, and a trailing '?' is then dropped.
						// For example, "…/portal?samlssotoken=abc" becomes "…/portal".
						fullRedirectUrl = fullRedirectUrl.replaceAll(
								"samlssotoken=.*&", "");
						fullRedirectUrl = fullRedirectUrl.replaceAll(
								"samlssotoken=.*$", "");
						fullRedirectUrl = fullRedirectUrl.replaceAll("\\?$", "");
						logger.debug(
								"removed existing samlssotoken from URL {}",
								fullRedirectUrl);
					}

					final Authenticator authenticator = SecurityConfigFactory
							.getInstance().getAuthenticator();
					logger.debug(
							"We have a SamlSsoAuthenticator, redirecting to {} with samlssotoken-parameter",
							fullRedirectUrl);
					try {
						// getSsoToken(String) is looked up and invoked by reflection because the
						// declared Authenticator type does not have it. A result that is not a
						// String is turned into a SAMLProcessorException.
						Method method = authenticator.getClass().getMethod(
								"getSsoToken", String.class);
						Object ret = method.invoke(authenticator, userid);
						logger.debug("getSsoToken returned a {}",
								ret == null ? null : ret.getClass().getName());
						if (!(ret instanceof String)) {
							throw new SAMLProcessorException(
									"addUserToSsoMap did not return a String but a "
											+ ret.getClass().getName());
						}
						final String ssoToken = (String) ret;

						String redirectUrlWithToken;
						// The separator depends on whether the cleaned URL already has a query
						// string, giving "&samlssotoken=…" or "?samlssotoken=…".
						if (fullRedirectUrl.contains("?")) {
							redirectUrlWithToken = fullRedirectUrl
									+ "&samlssotoken=" + ssoToken;
						} else {
							redirectUrlWithToken = fullRedirectUrl
									+ "?samlssotoken=" + ssoToken;
						}

						logger.debug("Redirecting to {} with samlssotoken", fullRedirectUrl);
						// Updates to the user are not reported here, the
						// samlssotoken authorizes the user
						samlSsoService.prepareUser(responseContent, false);
						// The redirect is sent only after prepareUser returns; a
						// UserPreparationException from it is handled by the outer catch, which
						// sends an error page instead.
						resp.sendRedirect(redirectUrlWithToken);
						return;

					} catch (NoSuchMethodException e) {
						throw new SAMLProcessorException(e);
					} catch (IllegalAccessException e) {
						throw new SAMLProcessorException(e);
					} catch (IllegalArgumentException e) {
						throw new SAMLProcessorException(e);
					} catch (InvocationTargetException e) {
						throw new SAMLProcessorException(e.getCause());
					}

				} else {
					// A Service Desk target without a SamlSsoAuthenticator is refused, passing the
					// userid on to sendError.
					sendError(
							resp,
							userid,
							"SingleSignOn for JIRA Service Desk requires a SamlSsoAuthenticator which is not configured.",
							null);
					return;
				}

			} else { // A normal URL. Let's use the AuthenticatorHook
				logger.debug("This is no SamlSsoAuthenticator, using the AuthenticatorHook");

				boolean addedOrUpdated = false;

				try {
					// The boolean result reports whether the user was added or updated, which
					// decides between a token round trip and immediate authentication.
					addedOrUpdated = samlSsoService.prepareUser(
							responseContent, true);
				} catch (UserPreparationException e) {
					logger.error("Preparing User failed", e);
					sendError(resp, null, e.getMessage(), e);
					return;
				}

				if (addedOrUpdated) {
					String token = tokenStore.getSsoToken(userid);
					String urlForRedirect = baseUrl + "/plugins/servlet/samlsso?" + SSO_TOKEN_PARAMETER + "="
							+ token + "&RelayState=" + URLEncoder.encode(fullRedirectUrl, "UTF-8");
					logger.debug("User is modified, redirecting again to have changes active {}", fullRedirectUrl);
					resp.sendRedirect(urlForRedirect);
				}
				else { // no user added or updated

					try {
						logger.debug("Trying to authorize user " + userid);
						boolean authenticationSuccessful = false;
						// An unchanged user is authenticated and given a session directly; false
						// sends the error page with the userid and no message.
						authenticationSuccessful = samlSsoService.getAuthenticatorHook()
								.authoriseUserAndEstablishSession(
										req, resp, userid);
						if (authenticationSuccessful) {
							logger.debug("Redirecting to " + fullRedirectUrl);
							resp.sendRedirect(fullRedirectUrl);
							return;

						} else {
							// unsuccessful login - back to login page.
							sendError(resp, userid, null, null);
							return;
						}
					} catch (final AuthenticatorHookException e) {

						String message = e.getMessage();
						if (message == null) {
							message = e.getCause().getClass().getName() + ": "
									+ e.getCause().getMessage();
						}

						logger.error("Authenticating user failed: ", e);
						sendError(resp, null, message, e);
						return;
					}
				}
			}
		} catch (final SAMLProcessorException e) {
			logger.error("SAML Processor threw exception", e);
			sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
			return;
		} catch (final UserPreparationException e) {
			logger.error("Updating or creating user failed.", e);
			sendError(resp, null, "Updating or creating user failed. " + e.getMessage(), null);
			return;
		}
	}

	private static boolean belongsToBaseUrl(final String url,
			final String baseUrl) {
		if (!url.startsWith(baseUrl)) {
			return false;
		}
		if (baseUrl.endsWith("/") || url.length() == baseUrl.length()) {
			return true;
		}
		final char next = url.charAt(baseUrl.length());
		return next == '/' || next == '?' || next == '#';
	}

	protected void sendIdpSelectionPage(HttpServletResponse resp,
			String originalUrl, int idpFromCookie) throws ServletException,
			IOException {
		// A cookie with max age 0 tells the browser to delete selectedidp, so a stale choice is
		// cleared each time the selection page is shown.
		final Cookie cookie = new Cookie(IDP_COOKIE_NAME, "");
		cookie.setMaxAge(0);
		resp.addCookie(cookie);
		// use a template to create the page
		final String fragment = pluginConfiguration.getIdpSelectionPageTemplate();

		final Map<String, Object> ctx = new HashMap<String, Object>();
		// The local login link carries the encoded original URL as os_destination, so logging in
		// without SSO still returns the user to the same target.
		final String loginurl = samlSsoService.getAbsoluteLoginPageUrl() + "&os_destination="
				+ URLEncoder.encode(originalUrl, "UTF-8");
		ctx.put("loginurl", loginurl);
		ctx.put("ssourl", samlSsoService.getSSOUrl());

		String idpUrlFromCookie = null;
		String nameFromCookie = null;
		String descriptionFromCookie = null;
		final List<IdpConfiguration> idps = pluginConfiguration
				.getIdpConfigurations();
		// setSsoUrl is called on every IdP configuration, pointing at the consumer URL with its id
		// and the encoded redirectTo. The entry whose id equals idpFromCookie supplies the
		// selected values; 0 or an unknown id leaves them null, which makes idpSelected false.
		for (IdpConfiguration current : idps) {
			final String idpurl = samlSsoService.getConsumerUrl() + "?idp="
					+ current.getId() + "&redirectTo="
					+ URLEncoder.encode(originalUrl, "UTF-8");
			current.setSsoUrl(idpurl);
			if (current.getId() == idpFromCookie) {
				idpUrlFromCookie = idpurl;
				nameFromCookie = current.getName();
				descriptionFromCookie = current.getDescription();
			}
		}

		ctx.put("idps", idps);
		ctx.put("selectedUrl", idpUrlFromCookie);
		ctx.put("selectedName", nameFromCookie);
		ctx.put("selectedDescription", descriptionFromCookie);
		ctx.put("idpSelected", (idpUrlFromCookie != null));
		logger.debug("Last selected idp is {}", nameFromCookie);
		resp.setContentType("text/html;charset=utf-8");
		String result = renderer.renderFragment(fragment, ctx);
		// Undoes the HTML escaping of the redirectTo separator in the rendered links, so they
		// carry a plain "&redirectTo=" when they reach the client.
		result = result.replace("&amp;redirectTo=", "&redirectTo=");
		resp.getWriter().write(result);
	}

}
