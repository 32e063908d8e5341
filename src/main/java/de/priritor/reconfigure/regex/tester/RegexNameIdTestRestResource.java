/*
 * Finds the first entry in a list of name-pattern/id pairs whose pattern matches an input string,
 * for the configuration UI named by uiPath. The check endpoint first runs the READ privilege and
 * web sudo checks. It then answers a null request with 403 and blank input with an "Input is
 * empty" result. Otherwise it delegates to selectIdByName with a fixed timeout. selectIdByName is
 * public, repeats the blank-input guard, and takes its own timeout, so it works without the
 * endpoint. Results carry the matched id and its zero-based list position, or NO_MATCHED_ID for
 * both.
 */
package de.priritor.reconfigure.regex.tester;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;

import java.util.List;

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
@Path("/regexnameid")
public class RegexNameIdTestRestResource<C extends Configuration> {

    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;

    @Autowired
    public RegexNameIdTestRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
    }

    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    private static final Logger logger = LoggerFactory.getLogger(RegexNameIdTestRestResource.class);

    private static final int REGEX_TIMEOUT = 2000;
    /**
     * Placed in both matchId and idx of a result when no entry matched.
     */
    private static final int NO_MATCHED_ID = -1;

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/checknameid/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response check(RegexNameIdTestData testData,
                          @Context final HttpServletRequest request,
                          @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        // authorization and web sudo check
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));

        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        // Checked only after the privilege and web sudo steps, which therefore receive the request
        // even when it is null.
        if (request == null) {
            logger.warn("Request must not be null");
            return Response.status(Response.Status.FORBIDDEN).cacheControl(CC_NO_CACHE).build();
        }

        // Whitespace-only input counts as empty because of trim: "   " yields a 200 with
        // matched=false rather than an error status.
        if (testData.input == null || (testData.input != null && testData.input.trim().isEmpty())) {
            logger.warn("Input string must not be null or empty");
            return Response.ok(new RegexMatchTestResult(false, "Input is empty", NO_MATCHED_ID, NO_MATCHED_ID)).cacheControl(CC_NO_CACHE).build();
        }

        // REGEX_TIMEOUT is an int and widens to the long timeout parameter.
        RegexMatchTestResult response = selectIdByName(testData.input, testData.nameId, REGEX_TIMEOUT);
        logger.debug("Checking regex: {}, {}", response.matched, response.message);
        return Response.ok(response).cacheControl(CC_NO_CACHE).build();
    }


    /**
     * Tries each entry's name as a pattern against the input, in list order, and stops at the
     * first match. A PatternSyntaxException or TimeoutExceededException does not stop the scan: it
     * records an error message, resets both indices, and moves on. So for entries ["(" → 3, "foo"
     * → 7] and input "foo", the first entry fails, the second matches, and the result is "Match
     * with Id: 7" with matchId 7 and idx 1. If no later entry matches, the last error message is
     * returned with matched=false. Other exceptions propagate to the caller.
     */
    public RegexMatchTestResult selectIdByName(String input, List<RegexNameId> nameIdList, long patternTimeout) {
        if (input == null || (input != null && input.trim().isEmpty())) {
            logger.warn("Input string must not be null or empty");
            return new RegexMatchTestResult(false, "Input is empty", NO_MATCHED_ID, NO_MATCHED_ID);
        }

        int matchId = NO_MATCHED_ID;
        int idx = NO_MATCHED_ID;
        boolean matched = false;
        String message = "No Match";

        int i = 0;
        for (RegexNameId data : nameIdList) {
            try {
                if (BoundedRegex.matches(data.name, input, patternTimeout)) {
                    matched = true;
                    message = "Match with Id: " + data.id;
                    matchId = data.id;
                    idx = i;
                    break;
                }
            } catch (java.util.regex.PatternSyntaxException | TimeoutExceededException e) {
                // Timeouts are reported with the same "Pattern Syntax Error:" prefix as syntax
                // errors; a later failure overwrites an earlier message.
                message = "Pattern Syntax Error:" + e.getMessage();
                matchId = NO_MATCHED_ID;
                idx = NO_MATCHED_ID;
            }
            // The counter advances for failing and non-matching entries alike, so idx is always
            // the entry's position in the full list.
            i++;
        }

        logger.debug("Regex result: {}, {}", matched, message);
        return new RegexMatchTestResult(matched, message, matchId, idx);
    }
}
