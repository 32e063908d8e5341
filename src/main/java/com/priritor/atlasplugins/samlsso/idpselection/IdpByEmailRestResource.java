package com.priritor.atlasplugins.samlsso.idpselection;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Selects the IdP for an e-mail address by its domain (emailDomainsForIdpSelection), for the IdP-by-e-mail page:
 * {@code {"idpId": n}}, 404 if no entry matches.
 */
@Component
@UnrestrictedAccess
@Path("/idpByEmail")
public class IdpByEmailRestResource {

    private static final Logger logger = LoggerFactory.getLogger(IdpByEmailRestResource.class);

    private final RunningConfiguration runningConfiguration;

    @Inject
    public IdpByEmailRestResource(@Qualifier("pluginConfiguration") RunningConfiguration runningConfiguration) {
        this.runningConfiguration = runningConfiguration;
    }

    @GET
    @Path("/{address}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIdpByEmail(@PathParam("address") String address) {
        String domain = Utils.getDomainPartFromEmailAddress(address);
        for (EmailDomainIdpId emailDomainIdpId : runningConfiguration.getEmailDomainsForIdpSelection()) {
            try {
                if (BoundedRegex.matches(emailDomainIdpId.emailDomain, domain, runningConfiguration.getRegexTimeout())) {
                    return Response.ok(Map.of("idpId", emailDomainIdpId.idpId)).cacheControl(Utils.ccNoCache).build();
                }
            } catch (TimeoutExceededException | PatternSyntaxException e) {
                logger.warn("Matching the e-mail domain {} failed: {}", emailDomainIdpId.emailDomain, e.getMessage());
            }
        }
        return Response.status(Response.Status.NOT_FOUND).cacheControl(Utils.ccNoCache).build();
    }
}
