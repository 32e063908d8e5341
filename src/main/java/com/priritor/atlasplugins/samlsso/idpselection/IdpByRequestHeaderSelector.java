package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Selects the IdP by the request headers configured in requestHeadersForIdpSelection.
 */
@Component
public class IdpByRequestHeaderSelector {

    private static final Logger logger = LoggerFactory.getLogger(IdpByRequestHeaderSelector.class);

    private final RunningConfiguration runningConfiguration;

    @Inject
    public IdpByRequestHeaderSelector(@Qualifier("pluginConfiguration") RunningConfiguration runningConfiguration) {
        this.runningConfiguration = runningConfiguration;
    }

    /**
     * @return the id of the IdP of the first matching header entry, -1 for the login page without SSO, 0 if none matches
     */
    public int selectIdpByRequestHeader(HttpServletRequest req, AuthenticationTracker tracker) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : Collections.list(req.getHeaderNames())) {
            headers.put(name, req.getHeader(name));
        }
        for (HeaderValueIdpId headerValueIdpId : runningConfiguration.getRequestHeadersForIdpSelection()) {
            try {
                if (AbstractSamlSsoService.headersMatch(headers, Collections.singletonList(headerValueIdpId), runningConfiguration.getRegexTimeout())) {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Request header {} selects IdP {}", headerValueIdpId.name, headerValueIdpId.idpId);
                    return headerValueIdpId.idpId;
                }
            } catch (TimeoutExceededException e) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Matching request header {} timed out", headerValueIdpId.name);
            }
        }
        return 0;
    }
}
