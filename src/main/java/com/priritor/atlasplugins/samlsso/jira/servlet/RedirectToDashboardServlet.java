package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.priritor.atlasplugins.samlsso.SamlSsoService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a login that asked for the dashboard on to it in a request of its own, once the session is established
 * (workaround for https://jira.atlassian.com/browse/JRASERVER-63278, Error 404 when accessing Dashboard).
 */
public class RedirectToDashboardServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(RedirectToDashboardServlet.class);

    private final SamlSsoService samlSsoService;

    @Inject
    public RedirectToDashboardServlet(SamlSsoService samlSsoService) {
        this.samlSsoService = samlSsoService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String query = req.getQueryString();
        String dashboardUrl = samlSsoService.getRelativeBaseUrl() + "/secure/Dashboard.jspa" + (query == null ? "" : "?" + query);
        logger.debug("Redirecting to {}", dashboardUrl);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.sendRedirect(dashboardUrl);
    }
}
