/*
 * Tells the configuration UI which pattern in a list, if any, matches an input string. The READ
 * privilege and web sudo checks run before anything else. The input is optionally cut at the first
 * '?', then each pattern is tried in list order through BoundedRegex with a fixed timeout. The
 * scan stops at the first pattern that either matches or throws. Every outcome is a 200 holding a
 * RegexMatchTestResult with no-cache headers; both index fields carry the zero-based position of
 * the deciding pattern, or -1 when none decided.
 */
package de.priritor.reconfigure.regex.tester;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/regexmatch")
public class RegexMatchTestRestResource<C extends Configuration> {

    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;

    @Autowired
    public RegexMatchTestRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
    }

    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    private static final Logger logger = LoggerFactory.getLogger(RegexMatchTestRestResource.class);

    /**
     * Timeout value passed to every BoundedRegex.matches call so a single pattern cannot run
     * unbounded.
     */
    private static final int REGEX_TIMEOUT = 2000;

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/checkmatch/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response check(RegexMatchTestData testData,
                          @Context final HttpServletRequest request,
                          @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        // authorization and web sudo check
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));

        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        // A null input skips the scan entirely and falls through to the "No Match" result.
        if (testData.getInput() != null) {
            int i = 0;
            String value;

            // Without the query string, only the text before the first '?' is tested:
            // "/display/page?id=5" becomes "/display/page", while input with no '?' is used whole.
            if (testData.isIncludeQueryString()) {
                value = testData.getInput();
            } else {
                value = testData.getInput().split("\\?")[0];
            }

            // i is the zero-based pattern position used in the result fields, while the message
            // shows i + 1; if the second pattern matches, the message is "Match with Regex 2" and
            // both indices are 1.
            for (String regex : testData.getInputList()) {

                try {
                    if (BoundedRegex.matches(regex, value, REGEX_TIMEOUT)) {
                        logger.debug("Match with Regex {}", i + 1);
                        return Response.ok(new RegexMatchTestResult(true, "Match with Regex " + (i + 1), i, i)).cacheControl(CC_NO_CACHE).build();
                    }
                } catch (Exception e) {
                    logger.debug("Regex is invalid", e);
                    return Response.ok(new RegexMatchTestResult(false, "Regex is invalid: " + e.getMessage(), i, i)).cacheControl(CC_NO_CACHE).build();
                }
                i++;
            }
        }

        // Reached when the input is null, the pattern list is empty, or no pattern matched.
        return Response.ok(new RegexMatchTestResult(false, "No Match", -1, -1)).cacheControl(CC_NO_CACHE).build();
    }

}
