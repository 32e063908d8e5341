/*
 * Serves the plugin's admin page to system administrators. It gathers license, URL, host-product
 * and crypto facts into a map and renders the web/admin/admin.vm Velocity template with that map.
 * Anonymous users and non-admins get a 403 error page through sendGeneralError instead. The
 * samlSsoService and renderer used here are the ones handed to the super constructor.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.samlwrapper.api.PluginProperties;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.samlwrapper.api.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("checkstyle:MagicNumber")
@Component
public class AdminServlet extends BasicServlet {
    private final UserManager userManager;
    private final LicenseChecker licenseChecker;
    private static final long serialVersionUID = 1L;

    @Autowired
    public AdminServlet(@ComponentImport UserManager userManager,
                        @ComponentImport TemplateRenderer renderer,
                        SamlSsoService samlssoService,
                        LicenseChecker licenseChecker) {
        super(samlssoService, renderer);
        this.userManager = userManager;
        this.licenseChecker = licenseChecker;
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        final UserProfile userProfile = userManager.getRemoteUser(request);
        // An anonymous request yields a null profile and falls through to the 403 branch.
        if (userProfile != null && (userManager.isSystemAdmin(userProfile.getUserKey()))) {
            String docVersion = PluginProperties.get("pluginVersion");
            // Only the first '-' counts, e.g. "4.1.0-beta-2" becomes "4.1.0", while "4.1.0" is
            // left as it is.
            if (docVersion.contains("-")) {
                // remove everything from the first "-" on
                docVersion = docVersion.substring(0, docVersion.indexOf("-"));
            }

            //Put the data in the context
            Map<String, Object> ctx = new HashMap<String, Object>();
            // The server id comes from LicenseChecker and is read on every page load.
            ctx.put("serverId", licenseChecker.getServerId());
            ctx.put("docVersion", docVersion);
            ctx.put("loginpageurl", samlSsoService.getRelativeNossoLoginPageUrl());
            ctx.put("baseurl", samlSsoService.getCanonicalBaseUrl());
            ctx.put("ssourl", samlSsoService.getCanonicalSSOURL());
            // Each host-product check gets its own boolean key, read from SamlSsoService on every
            // request.
            ctx.put("jira", samlSsoService.isJira());
            ctx.put("servicedesk", samlSsoService.isJiraServiceDesk());
            ctx.put("confluence", samlSsoService.isConfluence());
            ctx.put("bitbucket", samlSsoService.isBitbucket());
            ctx.put("bamboo", samlSsoService.isBamboo());
            ctx.put("fecru", samlSsoService.isFecru());
            ctx.put("unlimitedCrypto", Utils.isUnlimitedCryptoEnabled());
            String showPrereleaseWarningProp = PluginProperties.get("showPrereleaseWarning");
            // Only the string "true", in any letter case, turns the warning on; a missing property
            // or any other value gives false, so the key is always in the map.
            if (showPrereleaseWarningProp != null && showPrereleaseWarningProp.equalsIgnoreCase("true")) {
                ctx.put("showPrereleaseWarning", true);
            } else {
                ctx.put("showPrereleaseWarning", false);
            }
            //Send the page as HTML
            response.setContentType("text/html;charset=utf-8");
            //render the velocity template
            renderer.render("web/admin/admin.vm", ctx, response.getWriter());
        } else {
            // No template is rendered here; the caller receives a 403 with this message.
            sendGeneralError(response, 403, "You must have System Administrator privileges to see this page");
        }
    }
}
