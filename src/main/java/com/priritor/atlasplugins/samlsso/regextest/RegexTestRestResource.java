/*
 * Runs the regex/replacement pairs from a PUT body over its input through
 * RegexAndReplacement.apply and returns that result as JSON without caching. When a servlet
 * request is injected, only a system administrator gets a result; anyone else gets 403.
 */
package com.priritor.atlasplugins.samlsso.regextest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.Utils;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import javax.annotation.Nonnull;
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

@Path("/regex")
@Component
public class RegexTestRestResource {
    private final UserManager userManager;

    @Autowired
    public RegexTestRestResource(@Nonnull @ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    public Response check(RegexTestData testData, @Context @Nullable HttpServletRequest request) {
        // With no request there is no user to look up, so the admin check is skipped and the call
        // proceeds.
        if (request != null) {
            UserProfile userProfile = userManager.getRemoteUser(request);
            if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
                return Response.status(Status.FORBIDDEN).cacheControl(Utils.ccNoCache).build();
            }
        }

        // Input and list go to apply exactly as they arrived; whatever apply returns is serialized
        // as the response body.
        return Response.ok(RegexAndReplacement.apply(testData.input, testData.regexAndReplacements)).cacheControl(Utils.ccNoCache).build();
    }
}
