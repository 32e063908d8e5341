/*
 * Base class for the plugin's servlets: GET and POST both go to the subclass's processRequest, so
 * a subclass handles every request in one method. Subclasses read settings from the shared
 * component and render templates through the shared renderer. When a request fails, sendError
 * fills the configured error-page template with the login URL, the SSO URL, the user id, a message
 * and an optional stack trace, and writes the result as UTF-8 HTML.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Base servlet that routes GET and POST to {@link #processRequest} and renders the error page.
 */
public abstract class BasicServlet extends HttpServlet { 

    protected SamlSsoComponent samlSsoComponent;
    protected TemplateRenderer renderer;
    private static final long serialVersionUID = 5671437898336110647L;

    public BasicServlet(SamlSsoComponent samlSsoComponent, TemplateRenderer renderer){
        this.samlSsoComponent = samlSsoComponent;
        this.renderer = renderer;
    }
    

    public abstract void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    /**
     * The message falls back to the throwable's own message only when a throwable is given and the
     * passed message is null or empty; the stack trace is added only when a throwable is present.
     */
    protected void sendError(HttpServletResponse resp, String userid, String message, Throwable throwable) throws ServletException, IOException {

        String fragment = samlSsoComponent.getErrorPageTemplate();
        Map<String,Object> ctx = new HashMap<String, Object>();
        // The login page URL is appended to the absolute base URL, so the template gets a full
        // link rather than a relative path.
        String loginurl = samlSsoComponent.getAbsoluteBaseUrl() + samlSsoComponent.getLoginPageUrl();
        ctx.put("loginurl", loginurl);
        ctx.put("ssourl", samlSsoComponent.getSSOUrl());
        ctx.put("userid", userid);
        ctx.put("message", message);
        if (throwable != null) {

            ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
            if (message == null || message.isEmpty()) {
                ctx.put("message", throwable.getMessage());
            }
        }
        // The content type is set before getWriter is called, because the servlet API ignores a
        // charset that is set after the writer has been obtained.
        resp.setContentType("text/html;charset=utf-8");
        String result = renderer.renderFragment(fragment,ctx);
        resp.getWriter().write(result);

    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }
}
