package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.util.RequestCacheThreadLocal;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BambooXsrfCheckAvoiderTest {

    @Test
    void theGetRequestBeingServedIsExemptedFromBamboosXsrfCheck() {
        RequestCacheThreadLocal.update((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getMethod") ? "GET" : null));
        try {
            new BambooXsrfCheckAvoider().avoidXsrfCheck();

            assertEquals("no-check", RequestCacheThreadLocal.getRequest().getHeader("X-Atlassian-Token"));
        } finally {
            RequestCacheThreadLocal.update(null);
        }
    }
}
