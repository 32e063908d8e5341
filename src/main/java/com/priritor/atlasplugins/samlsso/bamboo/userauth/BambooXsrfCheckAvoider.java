package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.util.RequestCacheThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.userauth.XsrfCheckAvoider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Objects;

/**
 * In Bamboo the XSRF check is skipped when the request header field
 * "X-Atlassian-Token" is "no-check". For GET requests the cached request is
 * wrapped so that this header is reported.
 */
@BambooComponent
@ExportAsService(XsrfCheckAvoider.class)
public class BambooXsrfCheckAvoider implements XsrfCheckAvoider {

    @Override
    public void avoidXsrfCheck() {
        final HttpServletRequest request = RequestCacheThreadLocal.getRequest();
        // Only GET requests that do not already carry the header are wrapped; other methods,
        // requests already marked, and threads without a cached request are left as they are.
        if (request != null && Objects.equals(request.getMethod(), "GET") && !Objects.equals(request.getHeader("X-Atlassian-Token"), "no-check")) {
            final HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(request) {

                @Override
                public String getHeader(String name) {
                    // Exact, case-sensitive name match; any other spelling is delegated to the
                    // original request.
                    if ("X-Atlassian-Token".equals(name)) {
                        return "no-check";
                    } else {
                        return request.getHeader(name);
                    }
                }
            };
            // Replacing the cached request makes later readers on this thread see the wrapper
            // instead of the original.
            RequestCacheThreadLocal.update(requestWrapper);
        }
    }

}
