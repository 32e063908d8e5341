package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.tracker.RequestInfo;

import jakarta.servlet.http.HttpServletRequest;

import javax.crypto.Cipher;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public final class Utils {

    private Utils() {
    }

    /** A snapshot of the request for the tracker; the values of the Cookie and Authorization headers are left out. */
    public static RequestInfo createRequestInfo(HttpServletRequest request, String clusterNodeId) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.timestamp = System.currentTimeMillis();
        requestInfo.clusterNodeId = clusterNodeId;
        requestInfo.method = request.getMethod();
        requestInfo.url = request.getRequestURL().toString();
        requestInfo.queryString = request.getQueryString();
        requestInfo.remoteAddress = request.getRemoteAddr();
        for (String name : Collections.list(request.getHeaderNames())) {
            boolean secret = name.equalsIgnoreCase("cookie") || name.equalsIgnoreCase("authorization");
            requestInfo.headers.put(name, secret ? Collections.emptyList() : Collections.list(request.getHeaders(name)));
        }
        return requestInfo;
    }

    /** Whether the JVM allows AES keys of any length (no export restriction of the crypto policy). */
    public static boolean isUnlimitedCryptoEnabled() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
