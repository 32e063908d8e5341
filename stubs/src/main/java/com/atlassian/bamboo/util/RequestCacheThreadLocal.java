// Stand-in for Atlassian's Bamboo RequestCacheThreadLocal: the HTTP request the current thread serves
// (the stand-in host sets it for each request).
package com.atlassian.bamboo.util;

import jakarta.servlet.http.HttpServletRequest;

public final class RequestCacheThreadLocal {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private RequestCacheThreadLocal() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void update(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }
}
