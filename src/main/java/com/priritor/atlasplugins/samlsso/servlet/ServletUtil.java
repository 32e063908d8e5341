package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ServletUtil {

    private ServletUtil() {
    }

    /**
     * Renders the configured error page template into the response.
     */
    public static void sendErrorHelper(HttpServletResponse resp, @Nullable String userid, @Nullable String message,
            String loginUrl, String ssoUrl, @Nullable Throwable throwable, String errorPageTemplate,
            TemplateRenderer renderer) throws IOException {
        sendErrorHelper(resp, userid, message, null, loginUrl, ssoUrl, throwable, errorPageTemplate, renderer);
    }

    static void sendErrorHelper(HttpServletResponse resp, @Nullable String userid, @Nullable String message,
            @Nullable String statusMessage, String loginUrl, String ssoUrl, @Nullable Throwable throwable,
            String errorPageTemplate, TemplateRenderer renderer) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("loginurl", loginUrl);
        ctx.put("ssourl", ssoUrl);
        ctx.put("userid", userid);
        ctx.put("message", message);
        ctx.put("statusMessage", statusMessage);
        if (throwable != null) {
            ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
            if (message == null || message.isEmpty()) {
                ctx.put("message", throwable.getMessage());
            }
        }
        resp.setContentType("text/html;charset=utf-8");
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        resp.getWriter().write(renderer.renderFragment(errorPageTemplate, ctx));
    }
}
