// Stand-in for Atlassian's Jira DefaultXsrfInvocationChecker: checks a request's XSRF token. As in Jira, the
// "atl_token" parameter must equal the token of the "atlassian.xsrf.token" cookie the browser holds.
package com.atlassian.jira.security.xsrf;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

public class DefaultXsrfInvocationChecker {

    public XsrfCheckResult checkWebRequestInvocation(HttpServletRequest httpServletRequest) {
        String token = httpServletRequest.getParameter("atl_token");
        Cookie[] cookies = httpServletRequest.getCookies();
        boolean valid = false;
        if (token != null && cookies != null) {
            for (Cookie cookie : cookies) {
                valid |= cookie.getName().equals("atlassian.xsrf.token") && token.equals(cookie.getValue());
            }
        }
        boolean result = valid;
        return () -> result;
    }
}
