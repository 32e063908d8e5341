/*
 * Handles each request once, asking the SAML SSO service for a relative SSO redirect target. It
 * redirects only when a target exists and the license checker reports a valid license; otherwise
 * the request continues down the chain. A matching timeout lets the request through, and an
 * invalid URL ends it with 400.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.SamlSsoService;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectToSsoFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(RedirectToSsoFilter.class);

	private static final String ALREADY_FILTERED = RedirectToSsoFilter.class.getName() + "_already_filtered";

	private final SamlSsoService samlSsoService;
	private final LicenseChecker licenseChecker;

	public RedirectToSsoFilter(SamlSsoService samlSsoComponent, LicenseChecker licenseChecker) {
		this.samlSsoService = samlSsoComponent;
		this.licenseChecker = licenseChecker;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
				FilterChain chain) throws IOException, ServletException {
		// The marker lives on the request, so a forward or include of the same request passes
		// straight through instead of being matched again.
		if (req.getAttribute(ALREADY_FILTERED) != null) {
			chain.doFilter(req, res);
		} else {
			// Set before matching, so a request that errors below still counts as filtered on
			// later dispatches.
			req.setAttribute(ALREADY_FILTERED, "yes");

			HttpServletRequest httpReq = (HttpServletRequest) req;

			String redirectDestination;
			try {
				redirectDestination = samlSsoService.getRelativeRedirectURLForRequest(httpReq);
			} catch (TimeoutExceededException e) {
				// A timeout is treated like no match and the request proceeds unredirected.
				logger.error("Not redirecting, matching the SSO destinations timed out: {}", e.getMessage());
				redirectDestination = null;
			} catch (InvalidUrlException e) {
				((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
				// The 400 has been sent, so the chain is not continued.
				return;
			}
			if (redirectDestination == null) {
				chain.doFilter(req, res);
			} else {
				// The license is only checked when a redirect would happen.
				LicenseStatus lcheck = licenseChecker.checkLicense();
				if (!lcheck.isLicensed()) {
					logger.error("Not redirecting, license is not valid: {}", lcheck.getMessage());
					chain.doFilter(req, res);
				} else {
					logger.debug("Redirecting to {}", redirectDestination);
					HttpServletResponse httpRes = (HttpServletResponse) res;
					// The chain is not called after the redirect, which ends the request here.
					httpRes.sendRedirect(redirectDestination);
				}

			}
		}
	}

	public void init(FilterConfig config) throws ServletException {
		// this page was intentionally left blank
	}

	@Override
	public void destroy() {
		// this page was intentionally left blank
	}
}
