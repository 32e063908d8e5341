/*
 * Runs the whole SAML single sign-on exchange through one entry point, processRequest. It first
 * reads and removes one-shot success and failure markers from the session, then checks
 * initialization and the license before choosing a branch. A request with the SSO token parameter
 * is logged in by the authenticator hook and redirected to its RelayState. A request with a
 * SAMLResponse is checked, the user is prepared, and the user is either logged in directly or sent
 * back through the token branch. Any other request is sent to the IdP or to an IdP selection page.
 * The shared SSOTokenStore singleton links the IdP branch to the token branch, and isBelowBaseUrl
 * checks the post-login redirect targets.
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
 * Servlet for Single Sign On. This handles
 * 
 * 1. requests from a user which should be sent to the IdP
 * 2. the response from the IdP with the SAML Response
 * 3. requests carrying an SSO token to establish the session
 *
 */
public class SamlSsoServlet extends BasicServlet {

    private final static Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);
    /**
     * Consulted after the initialization check; an unlicensed result ends the request before any
     * token or SAML parameter is read.
     */
    private final LicenseChecker licenseChecker;
    /** Name of the cookie which stores the last selected IdP */
    public static final String IDP_COOKIE_NAME = "selectedidp";
    
    /**
     * Request parameter whose presence selects the session-establishing branch of processRequest;
     * processRequestFromIdP puts it into the redirect link after a user was added or updated.
     */
    public static final String SSO_TOKEN_PARAMETER = "ssoservlettoken";
    
    
    /** Marker in the session which indicates we are already logged out */
    public static final String SESSION_ATTRIBUTE_SUCCESS = "SAMLSSO-SUCCESS";
    /** Attribute in the session which stores a message if the authentication process failed */
    public static final String SESSION_ATTRIBUTE_FAILURE = "SAMLSSO-FAILURE";
    
    /**
     * Process-wide singleton: processRequestFromIdP obtains a token for a userid here and the
     * token branch of processRequest looks the userid up again, so both requests rely on the same
     * store.
     */
    private final SSOTokenStore tokenStore;

    
    public SamlSsoServlet(SamlSsoService samlSsoService,
            PluginConfiguration pluginConfiguration,
            LicenseChecker licenseChecker, 
            TemplateRenderer renderer) {
        super(samlSsoService, pluginConfiguration, renderer);
        this.licenseChecker = licenseChecker;
        this.tokenStore = SSOTokenStore.getInstance();
    }

    
    private static final long serialVersionUID = 1L;

    
    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // getSession() creates a session if none exists, so the marker reads below always have a
        // session to work on.
        HttpSession session = req.getSession();
        
        // Both markers are read and removed before anything else, so each is reported at most once
        // and the next request in the same session proceeds normally.
        Object success = session.getAttribute(SESSION_ATTRIBUTE_SUCCESS);
        session.removeAttribute(SESSION_ATTRIBUTE_SUCCESS);
        
        String failure = (String) session.getAttribute(SESSION_ATTRIBUTE_FAILURE);
        session.removeAttribute(SESSION_ATTRIBUTE_FAILURE);
        
        
        // A success marker is checked before a failure marker; either one ends the request with
        // the service desk error page instead of starting a new login.
        if (success != null) {
            sendServiceDeskError(resp, "Success marker was found in session, seems like you wanted to logout");
            return;
        }
        
        if (failure != null) {
            sendServiceDeskError(resp, failure);
            return;
        }
        
        // Only feeds the debug log below; an already authenticated request still goes through the
        // full flow.
        boolean alreadyAuthenticated = "success".equals(
                req.getAttribute("os_authstatus"));
        if (logger.isDebugEnabled()) {
            if (alreadyAuthenticated) {
                logger.debug("Request is already authenticated");
            } else {
                logger.debug("Request is NOT authenticated");
            }
        }
        
        
        // Initialization and license are checked before any parameter is examined, so neither
        // tokens nor SAML responses are processed while either check fails.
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
            // A null result for an unknown token yields an error page rather than a login.
            String userid = tokenStore.getUseridFromSsoToken(token);
            if (userid == null) {
                logger.warn("Could not find a userid with token {}", token);
                sendError(resp, null, "Could not find a userid for the token provided", null);
            } else {
                try {
                    logger.debug("Trying to authorize user " + userid);
                    boolean authenticationSuccessful = false;
                    authenticationSuccessful = this.samlSsoService.getAuthenticatorHook()
                            .authoriseUserAndEstablishSession(req, resp, userid, 
                                    pluginConfiguration.isSetRememberMeCookie());
                    if (authenticationSuccessful) {
                        // RelayState here is the full target URL that processRequestFromIdP
                        // URL-encoded into the token link; getParameter has already decoded it, so
                        // it is compared with the base URL as it is.
                        String redirectTo = req.getParameter("RelayState");
                        String decoded = redirectTo;
                        String baseUrl = samlSsoService.getAbsoluteBaseUrl();
                        // The target must start at the base URL on a path boundary and must not
                        // contain '@'; a missing RelayState is rejected too, because
                        // isBelowBaseUrl returns false for null.
                        if (!isBelowBaseUrl(decoded, baseUrl) || decoded.contains("@")) {
                            logger.warn("Redirect URL {} is invalid!", decoded);
                            sendError(resp, null, "Redirect URL " + decoded + " does not belong to the base URL " + baseUrl + ", not redirecting.", null);
                            return;
                        }
                        logger.debug("Redirecting to " + decoded);
                        resp.sendRedirect(decoded);
                    } else {
                        // A false result from the hook produces an error page for that userid with
                        // no message of its own.
                        sendError(resp, userid, null, null);
                    }
                } catch (AuthenticatorHookException e) {
                    // When the exception carries no message, the cause's class name and message
                    // are shown instead.
                    String message = e.getMessage();
                    if (message == null) {
                       message = e.getCause().getClass().getName() + ": " + 
                                   e.getCause().getMessage(); 
                    }
                    logger.error("Authenticating user failed: ", e);
                    sendError(resp, null, message, e);
                }
            }            
        } else {
        
            // Without a token, the presence of SAMLResponse decides the direction: absent means a
            // user is starting a login, present means the IdP is posting back.
            String samlResponse = req.getParameter("SAMLResponse");
            
            if (samlResponse == null) {
                processRequestFromClient(req, resp);
            } else {
                processRequestFromIdP(req, resp, samlResponse);
            }
            
            
        }
    }

    /**
     * Process a request which comes from the client. This means, from a user which wants to log in. We need
     * to generate the URL or the HTML-Form to redirect the user to the IdP. 
     * @param req the request
     * @param resp the response
     * @throws ServletException if anything goes wrong
     * @throws IOException if sending anything fails
     */
    private void processRequestFromClient(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        logger.debug("We have no SAML Response, so this request comes from the Client");
        
        SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();
        
        String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
        String originalUrl = req.getParameter("redirectTo"); // the url in which the user was interested. This is "RelayState" later..
        // The literal string "null" is treated like a missing parameter, so both fall back to the
        // configured default redirect URL.
        if (originalUrl == null || originalUrl.equals("null")) {
            logger.debug("No original URL in request, using {}", defaultRedirectUrl);
            originalUrl = defaultRedirectUrl;
        }
        logger.debug("Original url is {}", originalUrl);
        
        String issuerUrl = req.getParameter("issuer");
        // An empty issuer is normalised to null, so the SAML processor only sees a real value or
        // null.
        if (issuerUrl != null && issuerUrl.isEmpty()) {
            issuerUrl = null;
        }
                
        // An explicit selectidp request always shows the selection page and preselects the IdP
        // with id 1.
        if (req.getParameter("selectidp") != null) {
            logger.debug("selectidp parameter is present, rendering selection page");
            sendIdpSelectionPage(resp, originalUrl, 1);
            return;
        }
        
        // idpid stays 0 when no idp parameter is given, and 0 means that no IdP is chosen.
        // idpidFromCookie only preselects an entry on the selection page and never skips it.
        int idpid = 0;
        int idpidFromCookie = 0;
        String idpIdString = req.getParameter("idp");
        // A numeric idp parameter picks the IdP directly, and an explicit 0 behaves like no
        // choice; a non-numeric value ends the request with an error page.
        if (idpIdString != null) {
            try {
                idpid = Integer.parseInt(idpIdString);
                Cookie idpCookie = new Cookie(IDP_COOKIE_NAME, idpIdString);
                idpCookie.setMaxAge(60*60*24); // in seconds
            } catch (NumberFormatException e) {
                logger.error("IDP id {} is invalid", idpIdString);
                sendError(resp, null, "IDP id " + idpIdString + "is invalid", e);
                return;
            }
        } else {
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
                // Only the first cookie named IDP_COOKIE_NAME is read; an unparseable value leaves
                // 0, so no entry is preselected.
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
        
        // Example: with no idp parameter and selection enabled, the page is shown; with selection
        // disabled, IdP 1 is used and no cookie is set. An explicit choice such as idp=2 is
        // remembered for 60*60*24*3 = 259200 seconds.
        if (idpid == 0) {
            if (pluginConfiguration.isEnableIdPSelection()) {
                sendIdpSelectionPage(resp, originalUrl, idpidFromCookie);
                return;
            }
            logger.debug("IdP selection page is disabled, using IdP 1");
            idpid = 1;
        } else {
            Cookie newCookie = new Cookie(IDP_COOKIE_NAME, String.valueOf(idpid));
            newCookie.setMaxAge(60*60*24*3); // in seconds // 3 days
            resp.addCookie(newCookie);
        }
        
        // Every parameter except redirectTo is forwarded to the SAML processor, because redirectTo
        // is passed separately as originalUrl, which later returns as RelayState. For a repeated
        // parameter only its first value is kept.
        Enumeration<?> paramNames = req.getParameterNames();
        Map<String, String> paramMap = new HashMap<String, String>();
        while (paramNames.hasMoreElements()) {
            String paramName = (String) paramNames.nextElement();
            if (!paramName.equals("redirectTo")) {
                paramMap.put(paramName, req.getParameter(paramName));
            }
        }
        
        
        try {
            // In POST mode the processor returns an HTML form that submits itself to the IdP, and
            // this form is written as the response; otherwise the processor returns a URL that is
            // used for an HTTP redirect.
            if (pluginConfiguration.isRedirectWithPOST()) {
                logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
                String redirectForm = samlProcessor.buildPOSTtoIdPFormHtml(originalUrl, idpid, issuerUrl, paramMap);
                logger.debug(redirectForm);
                resp.setContentType("text/html;charset=utf-8");
                PrintWriter out = resp.getWriter();
                out.write(redirectForm);
                out.close();
            }
            else {
                String samlRequest = samlProcessor.buildRedirectToIdPurl(req, originalUrl, idpid, issuerUrl, paramMap);
                logger.debug("Redirecting to: " + samlRequest);
                resp.sendRedirect(samlRequest);
            }

        } catch (SAMLProcessorException e) {
            // A processor failure becomes an error page; the exception is logged but is not passed
            // to sendError.
            logger.error("SAML Processor threw exception", e);
            sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
            return;
        }
    }

    /**
     * Process a request which comes from the IdP. We have a SAMLRepsonse to process, check the response
     * and maybe authenticate the user or give the user access.
     * @param req the request
     * @param resp the response
     * @param samlResponse the SAML-Response
     * @throws ServletException if anything fails
     * @throws IOException if anything fails, especially when we send something
     */
    private void processRequestFromIdP(HttpServletRequest req, HttpServletResponse resp, String samlResponse)
            throws ServletException, IOException {
        String baseUrl = samlSsoService.getAbsoluteBaseUrl();
        String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
        SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();
        logger.debug("We have a SAML Response, so this request comes from the IdP");
        
        try {
            
            // Parses and checks the posted response; an unsuccessful result shows its reason and
            // nothing about the user is changed.
            SAMLResponseContent responseContent = samlProcessor.processSAMLResponseMessage(samlResponse);

            if (!responseContent.isSuccess()) {
                sendError(resp, null, responseContent.getReason(), null);
                return;
            }

            String userid = responseContent.getUserid();

            // original URL - RelayState should be the same as delivered to the
            // IdP
            String originalUrl = req.getParameter("RelayState");

            logger.debug("RelayState parameter is " + originalUrl);
            // A missing or empty RelayState falls back to the configured default redirect URL.
            if ((originalUrl == null) || (originalUrl.length() == 0)) {
                originalUrl = defaultRedirectUrl;
                logger.warn("No original URL found in the request, redirecting to " + originalUrl);
            }

            String fullRedirectUrl;
            if (originalUrl.startsWith("/")) {
                fullRedirectUrl = baseUrl + originalUrl;
            } else {
                fullRedirectUrl = originalUrl;
            }
            
            
            // Both target checks run before the user is prepared, so a rejected target leaves the
            // user untouched.
            if (!isBelowBaseUrl(fullRedirectUrl, baseUrl)) {
                logger.warn("Redirect URL {} is invalid!", fullRedirectUrl);
                String message = "Redirect URL " + fullRedirectUrl + " does not belong to the base URL " + baseUrl + ", not redirecting.";
                sendError(resp, null, message, null);
                return;
            }
            
            
            if (fullRedirectUrl.contains("@")) {
                logger.warn("Redirect URL {} is invalid!", fullRedirectUrl);
                String message = "Redirect URL " + fullRedirectUrl + " contains invalid @-character, not redirecting.";
                sendError(resp, null, message, null);
                return;
            }
            
            logger.debug("Redirect URL {} is valid", fullRedirectUrl);
            
            //Check for JIRA Service Desk and send SSO Token
            if (fullRedirectUrl.contains("/servicedesk/customer")) {
                // Service desk targets need an authenticator that can issue a token; without it
                // the request ends with an error naming the userid.
                boolean hasAuthenticator = samlSsoService.checkForSamlSsoAuthenticator();
                if (!hasAuthenticator) {
                    sendError(resp, userid, "SingleSignOn for JIRA Service Desk requires a "
                            + "SamlSsoAuthenticator which is not configured.", null);
                    return;
                } 
                
                // check if we have already the samlssotoken on the url
                if (fullRedirectUrl.contains("samlssotoken=")) {
                    fullRedirectUrl = fullRedirectUrl.replaceAll("samlssotoken=.*&", "");
                    fullRedirectUrl = fullRedirectUrl.replaceAll("samlssotoken=.*$", "");
                    fullRedirectUrl = fullRedirectUrl.replaceAll("\\?$", "");
                    logger.debug("removed existing samlssotoken from URL {}", fullRedirectUrl);
                }
                
                // The configured Seraph authenticator is asked for a token by reflection; a
                // non-String result and each reflection failure are turned into
                // SAMLProcessorException and handled by the outer catch.
                Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
                logger.debug("We have a SamlSsoAuthenticator, redirecting to {} with samlssotoken-parameter", fullRedirectUrl);
                
                // call getSsoToken via reflection so there is no dependency on the SamlSsoAuthenticator class
                try {
                    Method method = authenticator.getClass().getMethod("getSsoToken", String.class);
                    Object ret = method.invoke(authenticator, userid);
                    logger.debug("getSsoToken returned {}", ret);
                    if (ret instanceof String) {
                        String ssoToken = (String) ret;
                        
                        String redirectUrlWithToken = "";
                        // The token is joined with '&' when the URL already has a query string,
                        // otherwise with '?'.
                        if (fullRedirectUrl.contains("?")) {
                            redirectUrlWithToken = fullRedirectUrl + "&samlssotoken=" + ssoToken;
                        } else {
                            redirectUrlWithToken = fullRedirectUrl + "?samlssotoken=" + ssoToken;
                        }
                        
                        logger.debug("Redirecting to {}", redirectUrlWithToken);
                        
                        // update/create the user
                        samlSsoService.prepareUser(responseContent, true, true);
                        
                        // The redirect is sent only after prepareUser returned, so a preparation
                        // failure is reported by the outer catch instead of reaching the service
                        // desk.
                        resp.sendRedirect(redirectUrlWithToken);
                        
                        return;
                    } else {
                        throw new SAMLProcessorException("addUserToSsoMap did not return a String but a " + ret.getClass().getName());
                    }
                } catch (NoSuchMethodException e) {
                    throw new SAMLProcessorException(e);
                } catch (IllegalAccessException e) {
                    throw new SAMLProcessorException(e);
                } catch (IllegalArgumentException e) {
                    throw new SAMLProcessorException(e);
                } catch (InvocationTargetException e) {
                    // The exception thrown by the invoked method is unwrapped, so its own message
                    // reaches the error page.
                    throw new SAMLProcessorException(e.getCause());
                }                
            } else {
                logger.debug("This is no SamlSsoAuthenticator, using the AuthenticatorHook");
            }
            
            // The result of prepareUser decides how the session is made: false logs the user in
            // here through the hook, while true sends the browser through the token branch of
            // processRequest.
            boolean addedOrUpdated = false;

            
            try {
                // update/create the user
                addedOrUpdated = this.samlSsoService.prepareUser(responseContent, true, false);
            } catch (UserPreparationException e) {
                // This inner catch shows the exception's message alone, whereas the outer catch
                // for the same exception type adds a prefix.
                logger.error("Preparing User failed", e);
                sendError(resp, null, e.getMessage(), e);
                return;
            }
            
            if (!addedOrUpdated) {
                
                boolean authenticationSuccessful = false;
                try {
                    logger.debug("Trying to authorize user " + userid);
                    authenticationSuccessful = this.samlSsoService.getAuthenticatorHook()
                            .authoriseUserAndEstablishSession(req, resp, userid,
                                    pluginConfiguration.isSetRememberMeCookie());
                    if (authenticationSuccessful) {
                        logger.debug("Redirecting to " + fullRedirectUrl);
                        resp.sendRedirect(fullRedirectUrl);
                    } else {
                        sendError(resp, userid, null, null);
                    }
                } catch (AuthenticatorHookException e) {
                    String message = e.getMessage();
                    if (message == null) {
                       message = e.getCause().getClass().getName() + ": " + 
                                   e.getCause().getMessage(); 
                    }
                    logger.error("Authenticating user failed: ", e);
                    sendError(resp, null, message, e);
                }
            } else {
                // as we modified the user (or added) we have to re-authenticate the user
                // to make sure the changes are active
                String token = this.tokenStore.getSsoToken(userid);
                String urlForRedirect = new StringBuilder(baseUrl).append("/plugins/servlet/samlsso?")
                        .append(SSO_TOKEN_PARAMETER)
                        .append("=")
                        .append(token)
                        .append("&RelayState=")
                        .append(URLEncoder.encode(fullRedirectUrl, "UTF-8")).toString();
                
                logger.debug("User is modified, redirecting again to have changes active {}", urlForRedirect);
                
                resp.sendRedirect(urlForRedirect);
            }
        } catch (SAMLProcessorException e) {
            logger.error("SAML Processor threw exception", e);
            sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
            return;
        } catch (UserPreparationException e) {
            logger.error("Updating or creating user failed.", e);
            sendError(resp, null, "Updating or creating user failed. " + e.getMessage(), null);
            return;
        }
    }


    private static boolean isBelowBaseUrl(String url, String baseUrl) {
        if (url == null || baseUrl == null || !url.startsWith(baseUrl)) {
            return false;
        }
        if (url.length() == baseUrl.length() || baseUrl.endsWith("/")) {
            return true;
        }
        return "/?#".indexOf(url.charAt(baseUrl.length())) >= 0;
    }


    /**
     * Send the request to the IdP selection page
     * @param resp the response
     * @param originalUrl the original URL
     * @param idpFromCookie the id of the last selected IdP
     * @throws ServletException if anything goes wrong
     * @throws IOException if writing ouf ourput fails
     */
    protected void sendIdpSelectionPage(HttpServletResponse resp, String originalUrl, int idpFromCookie) 
            throws ServletException, IOException {
        // delete the cookie
        Cookie cookie = new Cookie(IDP_COOKIE_NAME, "");
        // A max age of 0 asks the browser to drop the stored choice; a later idp parameter stores
        // it again.
        cookie.setMaxAge(0);
        resp.addCookie(cookie);
        
        String fragment = pluginConfiguration.getIdpSelectionPageTemplate();
        
        Map<String, Object> ctx = new HashMap<String, Object>();
        
        // The original target is URL-encoded into os_destination, so the plain login form also
        // returns the user to it.
        String loginurl = samlSsoService.getAbsoluteLoginPageUrl() + "&os_destination=" + URLEncoder.encode(originalUrl, "UTF-8");
        
        ctx.put("loginurl", loginurl);
        ctx.put("ssourl", samlSsoService.getSSOUrl());
        String idpUrlFromCookie = null;
        String nameFromCookie = null;
        String descriptionFromCookie = null;
        
        List<IdpConfiguration> idps = pluginConfiguration.getIdpConfigurations();
        // Each configured IdP gets a link back to the consumer URL carrying its id and the encoded
        // original URL. The link is stored on the IdpConfiguration object itself for the template
        // to read.
        for (IdpConfiguration current : idps) {
            String idpurl = samlSsoService.getConsumerUrl() + "?idp=" + current.getId() + "&redirectTo=" + URLEncoder.encode(originalUrl, "UTF-8");
            current.setSsoUrl(idpurl);
            
            // The IdP whose id equals idpFromCookie becomes the preselected entry; with 0 or an
            // unknown id nothing matches, the selected values stay null and idpSelected is false.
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
        ctx.put("idpSelected", idpUrlFromCookie != null);
        
        logger.debug("Last selected idp is {}", nameFromCookie);
        
        resp.setContentType("text/html;charset=utf-8");
        // The template text comes from the plugin configuration; the replacement below runs on the
        // finished HTML.
        String result = renderer.renderFragment(fragment, ctx);
        
        // undo the HTML-encoding of the & before the redirectTo parameter in the rendered URLs
        result = result.replace("&amp;redirectTo=", "&redirectTo=");
        
        resp.getWriter().write(result);
    }
}
