/*
 * Renders the HTML error page shown when a single sign-on login fails. The page gives the user two
 * relative links, one to the login page that bypasses single sign-on and one to start single
 * sign-on again.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.fecru.FecruSamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public class FecruAuthenticationErrorPageServlet extends BasicServlet {

    private static final long serialVersionUID = 1L;

    @Autowired
    public FecruAuthenticationErrorPageServlet(FecruSamlSsoService samlSsoService, TemplateRenderer renderer) {
        super(samlSsoService, renderer);
    }

    @Override
    public void processRequest(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException {
        // The template reads these two keys, so renaming either key means changing the configured
        // error page template too.
        final Map<String, Object> ctx = new HashMap<String, Object>();

        ctx.put("loginurl", samlSsoService.getRelativeNossoLoginPageUrl());
        ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());

        // The template comes from the running configuration on each request, so a changed template
        // applies without a restart.
        String result = renderer.renderFragment(runningConfiguration.getErrorPageTemplate(), ctx);
        // The content type is set before the writer is obtained, so the UTF-8 charset also applies
        // to the writer's encoding.
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write(result);
    }

}
