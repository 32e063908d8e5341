/*
 * Exposes a JSON PUT endpoint that applies a client-supplied list of regex/replacement pairs to an
 * input string and returns the outcome. This lets the configuration UI named by the uiPath segment
 * preview the result. The read-privilege check runs first, because the user profile it returns
 * feeds the web sudo decision; the null-request guard comes after both. The pairs are copied, in
 * the order sent, into RegexAndReplacement objects and handed together to
 * RegexAndReplacement.apply. A successful result is serialized as the response body with no-cache
 * headers, and any exception from applying becomes a 400 carrying the exception message.
 */
package de.priritor.reconfigure.regex.tester;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/regexreplacement")
@Component
public class RegexAndReplacementRestResource<C extends Configuration> {

    /**
     * Both collaborators are injected once through the constructor and shared by every request
     * this resource handles.
     */
    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;

    @Autowired
    public RegexAndReplacementRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
    }

    /**
     * Attached to the 200 and 403 responses so test results are not kept by browsers or proxies;
     * the 400 response below carries no Cache-Control header.
     */
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    private static final Logger logger = LoggerFactory.getLogger(RegexAndReplacementRestResource.class);

    @PUT
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    @Path("checkreplacement/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response check(RegexAndReplacementTestData testData,
                          @Nullable @Context HttpServletRequest request,
                          @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        // authorization and websudo check
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
        // The web sudo requirement is decided by the configuration service for READ access on this
        // uiPath; requireWebSudo then enforces that decision, or throws WebSudoRequiredException.
        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        // The request is declared nullable, and both checks above receive it as is; this guard
        // only keeps the conversion and apply steps from running without a request.
        if (request == null) {
            logger.warn("Request must not be null");
            return Response.status(Response.Status.FORBIDDEN).cacheControl(CC_NO_CACHE).build();
        }

        // Pairs are added in list order, so apply sees them exactly as the client sent them. A
        // null regexAndReplacements list fails here, before the try block, so it is not turned
        // into a 400.
        java.util.ArrayList<RegexAndReplacement> dataList = new java.util.ArrayList<RegexAndReplacement>();
        testData.regexAndReplacements.forEach(data -> {
            RegexAndReplacement regexAndReplacement = new RegexAndReplacement(data.regex, data.replacement);
            dataList.add(regexAndReplacement);
        });

        try {

            // Whatever apply throws, such as an invalid pattern, is caught below and reported as a
            // 400 whose body is the exception message.
            RegexAndReplacementResult result = RegexAndReplacement.apply(testData.input, dataList);
            logger.debug("Result for Regex {} : {}", testData.input, result.message);
            return Response.ok(result).cacheControl(CC_NO_CACHE).build();

        } catch (Exception e) {
            logger.warn("Checking Regex failed", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }
}
