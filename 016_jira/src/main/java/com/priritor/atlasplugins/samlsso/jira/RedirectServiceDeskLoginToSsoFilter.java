/*
 * Servlet filter that sends anonymous visitors of the Service Desk login to the plugin's SAML SSO
 * servlet, carrying the intended customer portal page as redirectTo. A request goes down the chain
 * unchanged at the first exemption that matches: already filtered, nosso in the parameters or the
 * destination, a configured non-SSO user agent, a logged-in user, redirection switched off, no
 * SAML authenticator, or an invalid license. Only when every check passes does it redirect, and
 * then it does not call the chain.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectServiceDeskLoginToSsoFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(RedirectServiceDeskLoginToSsoFilter.class);
	/**
	 * Request attribute key that marks a request as seen, so a request passing this filter again
	 * goes straight down the chain.
	 */
	private static final String ALREADY_FILTERED = RedirectServiceDeskLoginToSsoFilter.class.getName() + "_already_filtered";

	private final SamlSsoService samlSsoService;
	private final PluginConfiguration pluginConfiguration;

	private final LicenseChecker licenseChecker;
	
	public RedirectServiceDeskLoginToSsoFilter(SamlSsoService samlSsoService, LicenseChecker licenseChecker,
			PluginConfiguration pluginConfiguration) {
		this.samlSsoService = samlSsoService;
		this.licenseChecker = licenseChecker;
		this.pluginConfiguration = pluginConfiguration;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		if (req.getAttribute(ALREADY_FILTERED) != null) {
			chain.doFilter(req, res);
			return;
		}
		// Set before any other check, so exempted requests are marked as well.
		req.setAttribute(ALREADY_FILTERED, "yes");

		if (req.getParameter("nosso") != null) {
			logger.debug("found parameter nosso in request, not redirecting");
			chain.doFilter(req, res);
			return;
		}

		String destination = req.getParameter("destination");
		// Substring match, so any destination containing nosso anywhere skips the redirect.
		if (destination != null && destination.contains("nosso")) {
			logger.debug("found nosso in destination parameter, not redirecting");
			chain.doFilter(req, res);
			return;
		}
		logger.debug("Nosso is not present");

		HttpServletRequest request = (HttpServletRequest) req;

		// first, investigate user agent
		String userAgentHeader = request.getHeader("user-agent");
		// Substring match against each configured agent; a request without a User-Agent header is
		// not exempted here.
		for (String nonSsoUserAgent : pluginConfiguration.getNonSsoUserAgentsList()) {
			if (userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent)) {
				logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
				chain.doFilter(req, res);
				return;
			}
		}

		if (samlSsoService.isLoggedInUser()) {
			logger.debug("There is already a user logged in, nothing to do");
			chain.doFilter(req, res);
			return;
		}

		if (!pluginConfiguration.isRedirectServiceDeskLogin()) {
			logger.debug("ServiceDesk login redirection is disabled, not redirecting");
			chain.doFilter(req, res);
			return;
		}

		if (!samlSsoService.checkForSamlSsoAuthenticator()) {
			logger.warn(" Not redirecting: ServiceDesk login redirection is active but no SamlSsoAuthenticator is installed.");
			chain.doFilter(req, res);
			return;
		}

		LicenseChecker.LicenseCheckResult lcheck = licenseChecker.checkLicense();
		if (!lcheck.isLicensed()) {
			// On a failed license check the page is served normally rather than blocked.
			logger.error("Not redirecting, license is not valid: {}", lcheck.getMessage());
			chain.doFilter(req, res);
			return;
		}

		HttpServletRequest httpReq = (HttpServletRequest) req;

	    logger.debug("Request URL is {}", httpReq.getRequestURL().append("?").append(httpReq.getQueryString()).toString());

	    // Check for destination; if not present, default to "/servicedesk/customer/portal/1"
		String destinationValue = httpReq.getParameter("destination");
		String serviceDeskDestination;
		// Examples: destination "portal/2" gives /servicedesk/customer/portal/2, "/portal/2" gives
		// the same path, and no destination gives portal 1.
		if (destinationValue == null) {
			logger.debug("No destination given, using /servicedesk/customer/portal/1");
			serviceDeskDestination = "/servicedesk/customer/portal/1";
		} else {
			if (destinationValue.startsWith("/")) {
				serviceDeskDestination = "/servicedesk/customer" + destinationValue;
			} else {
				serviceDeskDestination = "/servicedesk/customer/" + destinationValue;
			}
		}

		// user is not logged in, redirect to SAML SSO login

		String redirectDestination = samlSsoService.getAbsoluteBaseUrl() + "/plugins/servlet/samlsso" + "?"
					  				+ "redirectTo" + "=" + URLEncoder.encode(serviceDeskDestination, "UTF-8");

		// The target path is URL-encoded as UTF-8, so /servicedesk/customer/portal/1 appears as
		// %2Fservicedesk%2Fcustomer%2Fportal%2F1 in redirectTo.
		logger.debug("Redirecting to SSO: {}", redirectDestination);
		HttpServletResponse httpRes = (HttpServletResponse) res;
		// The chain is not called after redirecting, so the login page itself is not rendered.
		httpRes.sendRedirect(redirectDestination);
	}

	/**
	 * No setup or cleanup; all collaborators come in through the constructor.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
	}
	
	@Override
	public void destroy() {
	}
}
