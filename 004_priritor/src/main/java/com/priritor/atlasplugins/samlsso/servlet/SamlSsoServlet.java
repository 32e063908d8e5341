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
 * This is the redirect target for client requests and for the IdP response.
 * It prepares the SAML AuthnRequest and redirects to the configured IdP or prepares the user session based on the SAML response of the IdP.
 *
 */
public class SamlSsoServlet extends BasicServlet {
    private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

    private final LicenseChecker licenseChecker;

    
    /**
     * This is the name of the cookie which keeps the idp id.
     */
    public final static String IDP_COOKIE_NAME = "selectedidp";
    public final static String SSO_TOKEN_PARAMETER = "ssoservlettoken";

    /**
     * This is a marker, which is placed into the session when logging out.
     * It prevents the application from automatically logging in.
     */
    public final static String SESSION_ATTRIBUTE_SUCCESS = "SAMLSSO-SUCCESS";
    
    /**
     * This is a marker, which is placed into the session when logging out after saml failure occurred.
     * It prevents the application from automatically logging in.
     * In this case, the complete error message ist stored, too.
     */
    public final static String SESSION_ATTRIBUTE_FAILURE = "SAMLSSO-FAILURE";
    
    private final SSOTokenStore tokenStore;

    private static final long serialVersionUID = 1L;

    public SamlSsoServlet(SamlSsoService samlSsoService, PluginConfiguration pluginConfiguration, LicenseChecker licenseChecker, TemplateRenderer renderer) {
       super(samlSsoService, pluginConfiguration, renderer);
       this.licenseChecker = licenseChecker;
       this.tokenStore = SSOTokenStore.getInstance();
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {


        HttpSession session = req.getSession();
        
        // check for success marker
        Object success = session.getAttribute(SESSION_ATTRIBUTE_SUCCESS);
        session.removeAttribute(SESSION_ATTRIBUTE_SUCCESS);
        // check for failure marker
        String failure = (String) session.getAttribute(SESSION_ATTRIBUTE_FAILURE);
        session.removeAttribute(SESSION_ATTRIBUTE_FAILURE);
        if(success != null) {
            sendServiceDeskError(resp, "Success marker was found in session, seems like you wanted to logout");
            return;
        } else if(failure != null) {
            sendServiceDeskError(resp, failure);
            return;
        }
        
        boolean alreadyAuthenticated = "success".equals((req.getAttribute("os_authstatus")));
    	if(logger.isDebugEnabled()) {
            if(alreadyAuthenticated) {
            	logger.debug("Request is already authenticated");
            } else {
            	logger.debug("Request is NOT authenticated");
            }
    	}

        if (!samlSsoService.isInitialized()) {
            logger.error("SAMLSsoComponent is not initialized!");
            sendError(resp, null, "SAMLSsoComponent is not initialized. Check logs for details.", null);
            return;
        }

        LicenseChecker.LicenseCheckResult lc = licenseChecker.checkLicense();
        if (!lc.isLicensed()) {
            // unlicensed
            sendError(resp, null, lc.getMessage(), null);
            return;
        }
        
        String token = req.getParameter(SSO_TOKEN_PARAMETER);
        if(token != null) {
        	logger.debug("Loading userid from token");
        	String userid = tokenStore.getUseridFromSsoToken(token);
        	if(userid == null) {
        		logger.warn("Could not find a userid with token {}",token);
        		sendError(resp, null, "Could not find a userid for the token provided", null);
        	} else {
                try {
                    logger.debug("Trying to authorize user " + userid);
                    boolean authenticationSuccessful = false;

                    authenticationSuccessful = samlSsoService.getAuthenticatorHook().authoriseUserAndEstablishSession(
                            req, resp, userid, pluginConfiguration.isSetRememberMeCookie());

                    if(authenticationSuccessful) {
                        String redirectTo = req.getParameter("RelayState");
                        String decoded = (redirectTo == null || redirectTo.length() == 0) ? pluginConfiguration.getDefaultRedirectUrl() : redirectTo;
                        String baseUrl = samlSsoService.getAbsoluteBaseUrl();
                        if (decoded.startsWith("/")) {
                            decoded = baseUrl + decoded;
                        } else if (!belongsToBaseUrl(decoded, baseUrl)) {
                            logger.warn("Redirect URL {} is invalid!", decoded);
                            sendError(resp, null, "Redirect URL " + decoded + " does not belong to the base URL " + baseUrl + ", not redirecting.", null);
                            return;
                        }
                        logger.debug("Redirecting to " + decoded);
                        resp.sendRedirect(decoded);
                    } else {
                        sendError(resp, userid, null, null);
                    }
                } catch (AuthenticatorHookException e) {
                    String message = e.getMessage();
                    if(message == null) {
                        message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
                    }
                    logger.error("Authenticating user failed: ", e);
                    sendError(resp, null, message, e);
                }
        	}
         } else {

            // is this a request from the IdP?
            String samlResponse = req.getParameter("SAMLResponse");
            if (samlResponse == null) {
                processRequestFromClient(req, resp);
            } else {
                processRequestFromIdP(req, resp, samlResponse);
            }
        }
    }

    private void processRequestFromClient(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        logger.debug("We have no SAML Response, so this request comes from the Client");

        SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();
        String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
        String originalUrl = req.getParameter("redirectTo");
        if (originalUrl == null || originalUrl.equals("null")) {
            // if no original URL, go to default
            logger.debug("No original URL in request, using {}", defaultRedirectUrl);
            originalUrl = defaultRedirectUrl;
        }
        logger.debug("Original url is {}", originalUrl);

        String issuerUrl = req.getParameter("issuer");
        if (issuerUrl != null && issuerUrl.isEmpty()) {
            issuerUrl = null;
        }

        if (req.getParameter("selectidp") != null) {
            logger.debug("selectidp parameter is present, rendering selection page");
            sendIdpSelectionPage(resp, originalUrl, 1);
            return;
        }
        // is it there as IdP request-parameter?
        int idpid = 0;
        int idpidFromCookie = 0;
        String idpIdString = req.getParameter("idp");
        if (idpIdString != null) {
            // yes, so parse it and create a new cookie
            try {
                idpid = Integer.parseInt(idpIdString);
                Cookie idpCookie = new Cookie(IDP_COOKIE_NAME, idpIdString);
                idpCookie.setMaxAge(60 * 60 * 24);// 24 hours
            } catch (NumberFormatException e) {
                logger.error("IDP id {} is invalid", idpIdString);
                sendError(resp, null, "IDP id " + idpIdString + "is invalid", e);
                return;
            }
        } else {
            // not in request parameter, check cookie
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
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

        if (idpid == 0) {
            // is IdP selection enabled?
            if (pluginConfiguration.isEnableIdPSelection()) {
                // then we have to display IdP selection page with link to last IdP from cookie
                sendIdpSelectionPage(resp, originalUrl, idpidFromCookie);
                return;
            }
            logger.debug("IdP selection page is disabled, using IdP 1");
            idpid = 1;
        } else {
            // a user has selected a IdP. Lets store this in a cookie for the next login
            // maxage 3 days
            Cookie newCookie = new Cookie(IDP_COOKIE_NAME, String.valueOf(idpid));
            newCookie.setMaxAge(60 * 60 * 24 * 3);// 3 days
            resp.addCookie(newCookie);
        }

        // now forward the request parameters to the IdP, except for the original URL.
        Enumeration<?> paramNames = req.getParameterNames();
        Map<String, String> paramMap = new HashMap<String, String>();
        while (paramNames.hasMoreElements()) {
            String paramName = (String) paramNames.nextElement();
            if (!paramName.equals("redirectTo")) {
                paramMap.put(paramName, req.getParameter(paramName));
            }
        }

        try {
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
            return;
        }
    }

    private void processRequestFromIdP(HttpServletRequest req, HttpServletResponse resp, String samlResponse)
            throws ServletException, IOException {
        String baseUrl = samlSsoService.getAbsoluteBaseUrl();
        String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
        SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();
        logger.debug("We have a SAML Response, so this request comes from the IdP");

        // Load the SAML Response
        SAMLResponseContent responseContent;
        try {
            responseContent = samlProcessor.processSAMLResponseMessage(samlResponse);

            if (!responseContent.isSuccess()) {
                sendError(resp, null, responseContent.getReason(), null);
                return;
            }

            // we got a successful response for the given UID
            String userid = responseContent.getUserid();

            // was a RelayState given?
            String originalUrl = req.getParameter("RelayState");
            logger.debug("RelayState parameter is " + originalUrl);

            if (originalUrl == null || originalUrl.length() == 0) {
                originalUrl = defaultRedirectUrl;
                logger.warn("No original URL found in the request, redirecting to " + originalUrl);
            }

            // check if the redirect-URL is relative and create an absolute URL, to
            // prevent open redirects
            String fullRedirectUrl;
            if (originalUrl.startsWith("/")) {
                fullRedirectUrl = baseUrl + originalUrl;
            } else {
                fullRedirectUrl = originalUrl;
                if (!belongsToBaseUrl(fullRedirectUrl, baseUrl)) {
                    logger.warn("Redirect URL {} is invalid!", fullRedirectUrl);
                    String message = "Redirect URL " + fullRedirectUrl + " does not belong to the base URL " + baseUrl + ", not redirecting.";
                    sendError(resp, null, message, null);
                    return;
                }
                logger.debug("Redirect URL {} is valid");
            }

            // if we are in JiraServiceDesk, we might also have an authenticator
            // that could make things a lot easier. Whether it is JIRA ServiceDesk
            // is detected by testing whether the URL contains "/servicedesk/customer".
            // The Authenticator must provide a matching getSsoToken method.
            if (fullRedirectUrl.contains("/servicedesk/customer")) {
                boolean hasAuthenticator = samlSsoService.checkForSamlSsoAuthenticator();
                if (hasAuthenticator) {
                    if(fullRedirectUrl.contains("samlssotoken=")) {
                        fullRedirectUrl = fullRedirectUrl.replaceAll("samlssotoken=.*&", "");
                        fullRedirectUrl = fullRedirectUrl.replaceAll("samlssotoken=.*$", "");
                        fullRedirectUrl = fullRedirectUrl.replaceAll("\\?$", "");
                        logger.debug("removed existing samlssotoken from URL {}",fullRedirectUrl);
                    }
                    // as this is a real SamlSsoAuthenticator, we can get a persistant login.
                    // we have to store the basic data somewhere and redirect to the authenticator, which either
                    // will create the user or ask for additional information.
                    // for the redirect we have to attach a parameter to the URL, which will be used to check for
                    // the user and to perform the SSO.
                    
                    Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
                    
                    logger.debug("We have a SamlSsoAuthenticator, redirecting to {} with samlssotoken-parameter",fullRedirectUrl);
                    try {
                        Method method = authenticator.getClass().getMethod("getSsoToken", new Class[]{String.class});
                        Object ret = method.invoke(authenticator,userid);
                        logger.debug("getSsoToken returned a value of type {}", ret != null ? ret.getClass().getName() : null);
                        if(ret instanceof String) {
                            String ssoToken = (String) ret;
                            String redirectUrlWithToken;                                
                            if (fullRedirectUrl.contains("?")) {
                                redirectUrlWithToken = fullRedirectUrl + "&samlssotoken=" + ssoToken;
                            } else {
                                redirectUrlWithToken = fullRedirectUrl + "?samlssotoken=" + ssoToken;
                            }
                            
                            logger.debug("Redirecting to {} with samlssotoken", fullRedirectUrl);
                            
                            samlSsoService.prepareUser(responseContent, true, true);
                            
                            resp.sendRedirect(redirectUrlWithToken);
                            return;
                        } else {
                            throw new SAMLProcessorException("addUserToSsoMap did not return a String but a "+ret.getClass().getName());
                        }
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
                    // in this case we are redirecting to the ServiceDesk, but currently running w/o
                    // SAMLSsoAuthenticator, so we cannot couple the two apps together.
                	sendError(resp, userid, "SingleSignOn for JIRA Service Desk requires a SamlSsoAuthenticator which is not configured.", null);
                	return;
                }
            }
            
            logger.debug("This is no SamlSsoAuthenticator, using the AuthenticatorHook");

            boolean addedOrUpdated = false;
            try {
                // as we are already in the id-domain of the application, we create a clean user and no modified
                // and, therefore, no token
                addedOrUpdated = samlSsoService.prepareUser(responseContent, true, false);
            } catch (UserPreparationException e) {
                logger.error("Preparing User failed", e);
                sendError(resp, null, e.getMessage(), e);
                return;
            }

            // If the user has been added or updated, we have to safe the state and
            // redirect again, otherwise the freshly fetched data will not be placed
            // the autehnticated application session.
            if (!addedOrUpdated) {

                try {
                    logger.debug("Trying to authorize user " + userid);
                    boolean authenticationSuccessful = false;

                    authenticationSuccessful = samlSsoService.getAuthenticatorHook().authoriseUserAndEstablishSession(
                            req, resp, userid, pluginConfiguration.isSetRememberMeCookie());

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
                // user is modified and we have to redirect again
                // we will do this via our own servlet... (otherwise we will have to
                // handle a "double" redirect for idp selection and so on.)
                String token = tokenStore.getSsoToken(userid);
                                
                String urlForRedirect = new StringBuilder()
                                .append(baseUrl)
                                .append("/plugins/servlet/samlsso?")
                                .append(SSO_TOKEN_PARAMETER)
                                .append("=").append(token)
                                .append("&RelayState=").append(URLEncoder.encode(fullRedirectUrl, "UTF-8"))
                                .toString();

                logger.debug("User is modified, redirecting again to have changes active, target {}", fullRedirectUrl);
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

    private static boolean belongsToBaseUrl(String url, String baseUrl) {
        if (baseUrl == null || !url.startsWith(baseUrl)) {
            return false;
        }
        if (url.length() == baseUrl.length() || baseUrl.endsWith("/")) {
            return true;
        }
        char next = url.charAt(baseUrl.length());
        return next == '/' || next == '?' || next == '#';
    }

    protected void sendIdpSelectionPage(HttpServletResponse resp, String originalUrl, int idpFromCookie)
            throws ServletException, IOException {
        // make sure we don't redirect after an idp selection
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
        ctx.put("idpSelected", idpUrlFromCookie != null);

        logger.debug("Last selected idp is {}", nameFromCookie);
        resp.setContentType("text/html;charset=utf-8");

        String result = renderer.renderFragment(fragment, ctx);
        result = result.replace("&amp;redirectTo=", "&redirectTo=");

        resp.getWriter().write(result);
    }

}
