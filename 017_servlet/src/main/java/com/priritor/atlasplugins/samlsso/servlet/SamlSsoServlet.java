/*
 * Handles both legs of a SAML single sign-on exchange in one request handler, telling them apart
 * by whether a SAMLResponse parameter is present. Without one, the browser is starting a login: an
 * identity provider id is taken from the "idp" parameter, or a selection page is rendered, and the
 * browser is sent to that provider by redirect URL or by an auto-submitting POST form. With one,
 * the SAML processor parses the response, the RelayState target is restricted to local URLs, and
 * the authenticator hook establishes a session before the final redirect. The initialization and
 * license checks run first, so no SAML work happens when either fails.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;
import com.priritor.samlprocessor.SAMLResponseContent;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the SAML processor, base URLs and authenticator hook from the shared service, and gets
 * defaults and the IdP list from the plugin configuration held by the base class.
 */
public class SamlSsoServlet extends BasicServlet {

    private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

    private final LicenseChecker licenseChecker;

    /**
     * Holds the last chosen IdP id as a decimal string. It is written with a three-day lifetime
     * when an explicit id arrives, and deleted whenever the selection page is shown.
     */
    public static final String IDP_COOKIE_NAME = "selectedidp";
    private static final long serialVersionUID = 1L;

    public SamlSsoServlet(SamlSsoService samlSsoService, PluginConfiguration pluginConfiguration,
                          LicenseChecker licenseChecker,
                          TemplateRenderer renderer)
    {
        super(samlSsoService, pluginConfiguration, renderer);
        this.licenseChecker = licenseChecker;
    }

    /** Process the request.
     * This method handles authorisation requests both from the browser (if that is the Initial authorization point)
     * and also from the IDP, which returns the browser here with SAML Token after authentication.
     */
    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Used only for logging; an already authenticated request still goes through the full SAML
        // flow below.
        boolean alreadyAuthenticated = "success".equals(req.getAttribute("os_authstatus"));
        if (logger.isDebugEnabled())
            if (alreadyAuthenticated)
                logger.debug("Request is already authenticated");
            else
                logger.debug("Request is NOT authenticated");

        // Make sure the service is initialized
        if (!samlSsoService.isInitialized()) {
            logger.error("SAMLSsoComponent is not initialized!");
            sendError(resp, null, "SAMLSsoComponent is not initialized. Check logs for details.", null);
            return;
        }

        // Runs before any request parameter is read, so an unlicensed install only ever shows the
        // checker's message.
        LicenseChecker.LicenseCheckResult lc = licenseChecker.checkLicense();
        if (!lc.isLicensed()) {
            sendError(resp, null, lc.getMessage(), null);
            return;
        }

        String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
        String baseUrl = samlSsoService.getAbsoluteBaseUrl();

        SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();

        String samlResponse = req.getParameter("SAMLResponse");
        if (samlResponse == null) {

            /*
             * We got this request from the client for the first time. We have to build a redirect request
             * for the IDP and provide all the content needed for it.
             */

            logger.debug("We have no SAML Response, so this request comes from the Client");
            // Check that required parameters exist
            String originalUrl = req.getParameter("redirectTo");
            // The literal text "null" counts as missing, so ?redirectTo=null falls back to the
            // default URL just like an absent parameter.
            if (originalUrl == null || originalUrl.equals("null")) {
                logger.debug("No original URL in request, using {}", defaultRedirectUrl);
                originalUrl = defaultRedirectUrl;
            }

            logger.debug("Original url is {}", originalUrl);

            // check if selectidp parameter is present, render the IDP selection page
            if (req.getParameter("selectidp") != null) {
                logger.debug("selectidp parameter is present, rendering selection page");
                // An explicit selectidp request preselects IdP id 1 on the page, whatever the
                // cookie holds.
                sendIdpConfigurationPage(resp, originalUrl, 1);
                return;
            }

            // An id read from the cookie goes into idpidFromCookie, not idpid. It only preselects
            // an entry on the selection page and never skips that page on its own.
            int idpid = 0;
            int idpidFromCookie = 0;
            String idpIdString = req.getParameter("idp");
            if (idpIdString == null) {
                // Look for it in cookie
                Cookie[] cookies = req.getCookies();
                if (cookies != null) {
                    for (int i=0; i < cookies.length; i++) {
                        if (cookies[i].getName().equals(IDP_COOKIE_NAME)) {
                            if (cookies[i].getValue() != null) {
                                try {
                                	// Only the first cookie with the matching name is read,
                                	// because of the break below. A non-numeric value becomes 0,
                                	// which matches no entry on the selection page.
                                	idpidFromCookie = Integer.parseInt(cookies[i].getValue());
                                    logger.debug("Found idp {} in cookie", idpidFromCookie);
                                } catch (NumberFormatException nfe) {
                                    logger.warn("Cookie value {} is not parseable, setting id to 0.", cookies[i].getValue());
                                    idpidFromCookie=0;
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                try {
                    // An explicit "idp" parameter takes priority over the cookie. A value such as
                    // "abc" ends the request with an error page, while "0" parses and then takes
                    // the same path as a missing id.
                    idpid = Integer.parseInt(idpIdString);
                    Cookie idpCookie = new Cookie(IDP_COOKIE_NAME, idpIdString);
                    idpCookie.setMaxAge(86400);
                } catch
                        (NumberFormatException nfe) {
                    logger.error("IDP id {} is invalid", idpIdString);
                    sendError(resp, null, "IDP id " + idpIdString + "is invalid", nfe);
                    return;
                }
            }
            // When selection is disabled, a missing id always resolves to IdP 1, and any cookie
            // value is ignored.
            if (idpid == 0) {
                // failed to find a valid IdP id
                // redirect to IdP selection page
                if (pluginConfiguration.isEnableIdPSelection()) {
                	sendIdpConfigurationPage(resp, originalUrl, idpidFromCookie);
                    return;
                } else {
                    logger.debug("IdP selection page is disabled, using IdP 1");
                    idpid = 1;
                }
            } else {
                // add cookie
                Cookie newCookie = new Cookie(IDP_COOKIE_NAME, String.valueOf(idpid));
                newCookie.setMaxAge(86400 * 3);
                resp.addCookie(newCookie);
            }

            // Send redirect to the IDP
            try {
                // POST mode writes the processor's HTML form as the response body; redirect mode
                // builds a URL from the request instead. In both modes a SAMLProcessorException
                // becomes an error page.
                if (pluginConfiguration.isRedirectWithPOST()) {
                    logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
                    String redirectForm = samlProcessor.buildPOSTtoIdPFormHtml(originalUrl, idpid);
            		logger.debug(redirectForm);
            		resp.setContentType("text/html;charset=utf-8");
                    PrintWriter out = resp.getWriter();
                    out.write(redirectForm);
                    out.close();
                } else {
	                String samlRequest = samlProcessor.buildRedirectToIdPurl(req, originalUrl, idpid);
	                logger.debug("Redirecting to: " + samlRequest);
	                resp.sendRedirect(samlRequest);
	            }
            } catch (SAMLProcessorException spe) {
                logger.error("SAML Processor threw exception", spe);
                sendError(resp, null, "Processing saml failed: " + spe.getMessage(), null);
                return;
            }

        } else {

            /*
             * We got this from the IDP, probably after successful login there.
             */

            logger.debug("We have a SAML Response, so this request comes from the IdP");
            try {
                // Process the SAML Response
                SAMLResponseContent responseContent = samlProcessor.processSAMLResponseMessage(samlResponse);
                if (!responseContent.isSuccess()) {
                    // A response that is not successful gets a 401, and no session is created.
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "SAML Authentication failed.");
                } else {

                    String userid = responseContent.getUserid();
                    String originalUrl = req.getParameter("RelayState");
                    logger.debug("RelayState parameter is "+originalUrl);

                    // An empty or absent RelayState falls back to the default. Otherwise it is
                    // kept only when it starts with "/" or lies under baseUrl; an absolute URL on
                    // another host is replaced by the default.
                    if (originalUrl == null || originalUrl.length()==0) {
                        originalUrl = defaultRedirectUrl;
                        logger.warn("No original URL found in the request, redirecting to "+originalUrl);
                    } else if (!originalUrl.startsWith("/") && !isLocalUrl(originalUrl, baseUrl)) {
                        originalUrl = defaultRedirectUrl;
                        logger.warn("RelayState is not a local URL, redirecting to "+originalUrl);
                    }

                    // Check if the original URL does not contain full URL, then add baseUrl
                    String fullRedirectUrl;
                    // Relative targets, including a relative default URL, get baseUrl prefixed.
                    // For example, "/browse/X" becomes baseUrl + "/browse/X".
                    if (originalUrl.startsWith("/")) {
                        fullRedirectUrl = baseUrl + originalUrl;
                    } else {
                        fullRedirectUrl = originalUrl;
                    }

                    try {
                        logger.debug("Trying to authorize user " + userid);
                        boolean result = false;
                        // The hook decides whether this user id may log in and sets up the
                        // session. A false result shows an error page that names the user id.
                        result = samlSsoService.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp, userid);
                        if (result) {
                            logger.debug("Redirecting to " + fullRedirectUrl);
                            resp.sendRedirect(fullRedirectUrl);
                        } else {
                            sendError(resp, userid, null, null);
                        }
                    } catch (AuthenticatorHookException e) {
                        // When the exception has no message, one is built from its cause's class
                        // name and message.
                        String message = e.getMessage();
                        if (message == null)
                            message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
                        logger.error("Authenticating user failed: ", e);
                        sendError(resp, null, message, null);
                    }
                }
            } catch (SAMLProcessorException spe) {
                logger.error("SAML Processor threw exception", spe);
                sendError(resp, null, "Processing saml failed: " + spe.getMessage(), null);
                return;
            }
        }
    }

    /**
     * Returns false for a null baseUrl and true for an exact match. Otherwise the URL must start
     * with baseUrl plus a trailing slash, so with baseUrl "B/app" the URL "B/appx/page" is
     * rejected while "B/app/page" is accepted.
     */
    private static boolean isLocalUrl(String url, String baseUrl) {
        if (baseUrl == null || url.equals(baseUrl))
            return baseUrl != null;
        return url.startsWith(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
    }

    /**
     * Renders the configured IdP selection template. Each link points back to the consumer URL
     * with an explicit idp parameter, so a click re-enters processRequest through the
     * cookie-setting branch.
     */
    protected void sendIdpConfigurationPage(HttpServletResponse resp, String originalUrl, int idpFromCookie) throws ServletException, IOException {

        // A max age of 0 deletes the stored choice. The browser keeps no IdP preference until the
        // user picks one from this page.
        Cookie cookie = new Cookie(IDP_COOKIE_NAME,"");
        cookie.setMaxAge(0);
        resp.addCookie(cookie);

        String fragment = pluginConfiguration.getIdpSelectionPageTemplate();
        Map<String, Object> ctx = new HashMap<>();
        // The original URL is URL-encoded, so its own query string travels as the single
        // os_destination value.
        String loginurl = samlSsoService.getAbsoluteBaseUrl() + samlSsoService.getLoginPageUrl() + "&os_destination=" + URLEncoder.encode(originalUrl, "UTF-8");
        ctx.put("loginurl", loginurl);
        ctx.put("ssourl", samlSsoService.getSSOUrl());
        String idpUrlFromCookie = null;
        String nameFromCookie = null;
        String descriptionFromCookie = null;
        List<IdpConfiguration> idps = pluginConfiguration.getIdpConfigurations();
        for (IdpConfiguration current : idps) {
        	// Built in the same form processRequest reads, with an idp id and an encoded
        	// redirectTo.
        	String idpurl = samlSsoService.getConsumerUrl() + "?idp=" + current.getId() + "&redirectTo=" + URLEncoder.encode(originalUrl, "UTF-8");
        	// Writes the link into the IdpConfiguration object itself, so the template reads it
        	// from the idps list rather than from a separate map.
        	current.setSsoUrl(idpurl);
        	// Only an IdP whose id equals idpFromCookie fills the selected values. With no match
        	// they stay null and idpSelected is false.
        	if (current.getId()==idpFromCookie) {
        		idpUrlFromCookie = idpurl;
        		nameFromCookie = current.getName();
        		descriptionFromCookie = current.getDescription();
        	}
        }
        ctx.put("idps", idps);
        ctx.put("selectedUrl", idpUrlFromCookie);
        ctx.put("selectedName", nameFromCookie);
        ctx.put("selectedDescription", descriptionFromCookie);
        ctx.put("idpSelected", idpUrlFromCookie!=null);
        logger.debug("Last selected idp is {}", nameFromCookie);
        resp.setContentType("text/html;charset=utf-8");
        String result = renderer.renderFragment(fragment, ctx);
        // The renderFragment above converts &redirectTo= to &amp;redirectTo= in the code.
        // We have to revert it back
        result = result.replace("&amp;redirectTo=", "&redirectTo=");
        resp.getWriter().write(result);
    }

}
