/*
 * Answers a PUT by finding which pattern, if any, fully matches an input string. It checks the
 * non-SSO list before the force-SSO list and reports the first match or the first pattern that
 * fails to compile. When a servlet request is injected, callers who are not system administrators
 * get 403. Every response carries the no-cache header from Utils.
 */
package com.priritor.atlasplugins.samlsso.regextest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.regextest.RegexMatchTestResult.SSOUrlType;

import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/regexmatch")
@Component
public class RegexMatchTestResource {
    private final UserManager userManager;

    @Autowired
    public RegexMatchTestResource(@Nullable @ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    @PUT
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response check(RegexMatchTestData testData, @Context @Nullable HttpServletRequest request) {
        // Without an injected request there is no user to look up, so the admin check is skipped
        // and the test runs.
        if (request != null) {
            UserProfile userProfile = userManager.getRemoteUser(request);
            if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
                return Response.status(Status.FORBIDDEN).cacheControl(Utils.ccNoCache).build();
            }
        }

        if (testData.getInput() != null) {
            String value;
            if (testData.isIncludeQueryString()) {
                value = testData.getInput();
            } else {
                // Keeps only the text before the first '?', e.g. "/wiki/page?x=1" becomes
                // "/wiki/page"; an input without '?' is kept whole.
                value = testData.getInput().split("\\?")[0];
            }

            // The index is the position within the current list, so the result can point at the
            // matching or broken pattern; it restarts at 0 for the second list.
            int index = 0;
            for (String regex : testData.getRegexListNonSSO()) {
                try {
                    if (Pattern.matches(regex, value)) {
                        return Response.ok(new RegexMatchTestResult(true, null, index, SSOUrlType.NON_SSO_URL)).cacheControl(Utils.ccNoCache).build();
                    }
                } catch (Exception e) {
                    return Response.ok(new RegexMatchTestResult(false, regex + " is invalid: " + e.getMessage(), index, SSOUrlType.NON_SSO_URL)).cacheControl(Utils.ccNoCache).build();
                }
                index++;
            }

            index = 0;
            for (String regex : testData.getRegexListForceSSO()) {
                try {
                    if (Pattern.matches(regex, value)) {
                        return Response.ok(new RegexMatchTestResult(true, null, index, SSOUrlType.FORCE_SSO_URL)).cacheControl(Utils.ccNoCache).build();
                    }
                } catch (Exception e) {
                    return Response.ok(new RegexMatchTestResult(false, regex + " is invalid: " + e.getMessage(), index, SSOUrlType.FORCE_SSO_URL)).cacheControl(Utils.ccNoCache).build();
                }
                index++;
            }
        }
        // Reached when the input is null or no pattern in either list matched; index -1 marks that
        // no list entry applies.
        return Response.ok(new RegexMatchTestResult(false, null, -1, SSOUrlType.NEITHER_FORCE_NOR_NON_SSO_URL)).cacheControl(Utils.ccNoCache).build();
    }
}
