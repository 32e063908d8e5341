/*
 * Decides, from an incoming Confluence request's servlet path, whether to send the user to the SSO
 * login or logout URL, and names the local login page. The SSO and logout URLs come from the base
 * class. The configuration supplies the list of destinations exempt from SSO and the dashboard
 * redirect switch. Each redirect method returns null when the request should proceed without a
 * redirect.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceSamlSsoService extends SamlSsoService {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceSamlSsoService.class);

    public ConfluenceSamlSsoService(PluginConfiguration pluginConfiguration,
                                    ApplicationProperties applicationProperties,
                                    TransactionTemplate transactionTemplate,
                                    EventPublisher eventPublisher,
                                    CrowdService crowdService,
                                    CrowdDirectoryService crowdDirectorySerivce,
                                    AuthenticatorHook authenticatorHook,
                                    ClusterNotificator clusterNotificator) {
        super(pluginConfiguration, applicationProperties, transactionTemplate, eventPublisher, crowdService, crowdDirectorySerivce,
                authenticatorHook, clusterNotificator);
    }

    /**
     * Gives a relative path to Confluence's own login page, with a bare nosso query flag appended.
     */
    @Override
    public String getLoginPageUrl() {
        return "/login.action?nosso";
    }

    /**
     * Returns the SSO URL, optionally with an encoded redirectTo target, only for the login page
     * or, when enabled, the dashboard; every other path gives null.
     */
    @Override
    public String getRedirectUrlForLogin(HttpServletRequest request) {

        // check if we need to redirect
        String servletPath = request.getServletPath();
        if (servletPath.equals("/login.action")) {
            // check if referer contains login.action - in this case
            // we are NOT redirecting
            String referer = request.getHeader("referer");
            // This is a substring test, so login.action anywhere in the referer, in its path or
            // its query, stops the redirect.
            if (referer != null && referer.contains("login.action")) {
                logger.debug("Referer {} contains login.action, not redirecting", referer);
                return null;
            }
            // if the destination parameter is one of the stopper ones -
            // also don't redirect
            String destination = request.getParameter("os_destination");
            logger.debug("Destination parameter for login page is {}", destination);
            if (destination == null) {
                return (getSSOUrl());
            } else {
                try {
                    // The destination is encoded before matching, so non-SSO entries are compared
                    // against the encoded form; for example, /pages/view.action becomes
                    // %2Fpages%2Fview.action. If encoding fails, the raw value is kept.
                    destination = URLEncoder.encode(destination, "UTF-8");
                    logger.debug("Re-encoded destination is {}", destination);
                } catch (UnsupportedEncodingException e) {
                    logger.error("URLencoding failed:", e);
                }

                // The first entry that appears anywhere in the destination suppresses the
                // redirect.
                for (String nonSsoDestination : pluginConfiguration.getNonSsoDestinationsList()) {
                    if (destination.contains(nonSsoDestination)) {
                        logger.debug("Not redirecting, this is a no-sso-destination link url: {}", destination);
                        return null;
                    }
                }
                // For example, os_destination /display/X yields the SSO URL followed by
                // ?redirectTo=%2Fdisplay%2FX.
                return getSSOUrl() + "?redirectTo=" + destination;
            }
        } else if (servletPath.equals("/dashboard.action") && pluginConfiguration.isRedirectDashboardUrl()) {
            // The dashboard target is already encoded here, matching the form built for login
            // destinations.
            return (getSSOUrl() + "?redirectTo=%2Fdashboard.action");
        }
        return null;
    }

    @Override
    public String getRedirectUrlForLogout(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        // The logout parameter must equal true exactly and is case-sensitive; a missing parameter
        // is checked first.
        if (servletPath.equals("/login.action") && request.getParameter("logout") != null
                && request.getParameter("logout").equals("true")) {
            return getLogoutUrl();
        } else if (servletPath.equals("/logout.action")) {
            return getLogoutUrl();
        }
        return null;
    }
}
