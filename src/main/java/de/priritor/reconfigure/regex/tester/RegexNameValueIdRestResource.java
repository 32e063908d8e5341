/*
 * Shows which header rule would select an id for a single header name and value supplied by the
 * client. Each rule holds a header name, a value pattern and an id. check runs the READ privilege
 * and web sudo checks, returns 403 for a null request, lowercases the submitted name, and wraps
 * name and value into a one-entry map for selectIdpByRequestHeader. That method lowercases each
 * rule's name to look the header up, matches the rule's pattern against the header value through
 * BoundedRegex, and stops at the first match. The result carries the id and the rule's zero-based
 * index, or NO_MATCHED_ID for both.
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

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
@Path("/regexnamevalueid")
public class RegexNameValueIdRestResource<C extends Configuration> {

    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;

    @Autowired
    public RegexNameValueIdRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
    }

    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    private static final Logger logger = LoggerFactory.getLogger(RegexNameValueIdRestResource.class);

    private static final int REGEX_TIMEOUT = 2000;
    private static final int NO_MATCHED_ID = -1;

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/checknamevalueid/{uiPath}")
    @ReadOnlyAccessAllowed
    public Response check(RegexNameValueIdTestData testData,
                          @Context final HttpServletRequest request,
                          @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException, WebSudoRequiredException {

        // authorization and web sudo check
        final UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));

        privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, null);

        if (request == null) {
            logger.warn("Request must not be null");
            return Response.status(Response.Status.FORBIDDEN).cacheControl(CC_NO_CACHE).build();
        }

        // ignore case
        if (testData.name != null) {
            testData.name = testData.name.toLowerCase();
        }

        // A null name stays a null key; it equals no lowercased rule name, so every rule is
        // skipped and the result is "No Match".
        RegexMatchTestResult response = selectIdpByRequestHeader(Collections.singletonMap(testData.name, testData.value), testData.lines);
        logger.debug("Checking regex: {}, {}", response.matched, response.message);
        return Response.ok(response).cacheControl(CC_NO_CACHE).build();
    }


    /**
     * requestHeaderMap is expected to have lowercase keys, since only the rule side is lowercased.
     * Rules whose name is blank or absent from the map are skipped. A null header value or a null
     * pattern is replaced by "" before matching. As in selectIdByName, a syntax error or timeout
     * records a message, resets both indices, and lets the scan continue. Example: with {"x-team":
     * "blue"} and rules [Host → 2, X-Team/"bl.*" → 4], Host is skipped and X-Team matches, giving
     * id 4 and idx 1.
     */
    public RegexMatchTestResult selectIdpByRequestHeader(Map<String, String> requestHeaderMap, List<RegexNameValueId> headerValueIdpIdList) {
        int matchId = NO_MATCHED_ID;
        int idx = NO_MATCHED_ID;
        boolean matched = false;
        String message = "No Match";

        int i = 0;
        for (RegexNameValueId data : headerValueIdpIdList) {

            // ignore case for header name
            String lowerCaseHeaderName = data.name.toLowerCase();
            // The blank test uses the rule's name as written, and the counter is advanced before
            // continue so idx stays aligned with list positions.
            if (data.name.trim().isEmpty() || !requestHeaderMap.containsKey(lowerCaseHeaderName)) {
                i++;
                continue;
            }

            // containsKey has already passed, so a null here can only mean the key is mapped to a
            // null value.
            String headerValue = requestHeaderMap.get(lowerCaseHeaderName);
            if (headerValue == null) {
                headerValue = "";
            }

            String regex = data.value;
            if (regex == null) {
                regex = "";
            }

            try {
                if (BoundedRegex.matches(regex, headerValue, REGEX_TIMEOUT)) {
                    matchId = data.id;
                    matched = true;
                    message = "Match with Id: " + data.id;
                    idx = i;
                    break;
                }
            } catch (java.util.regex.PatternSyntaxException | TimeoutExceededException e) {
                // Timeouts share the "Pattern Syntax Error:" prefix; only the message of the last
                // failing rule survives when nothing matches.
                message = "Pattern Syntax Error:" + e.getMessage();
                matchId = NO_MATCHED_ID;
                idx = NO_MATCHED_ID;
            }
            i++;
        }

        logger.debug("Regex result: {}, {}", matched, message);
        return new RegexMatchTestResult(matched, message, matchId, idx);
    }

}
