/*
 * Exposes a JSON PUT endpoint at /validate that runs the injected ConfigurationData validator on a
 * submitted configuration and returns its result. The result is returned only to a caller whom
 * UserManager reports as a system administrator. The permission check runs before validation, and
 * both the refusal and the success response carry Utils.ccNoCache.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.Utils;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/validate")
public class ValidationRestResource {

    private final Validator<ConfigurationData, Void> configurationDataValidator;
    private final UserManager userManager;

    @Autowired
    public ValidationRestResource(@ComponentImport UserManager userManager,
                                  Validator<ConfigurationData, Void> configurationDataValidator) {

        this.configurationDataValidator = configurationDataValidator;
        this.userManager = userManager;
    }

    /**
     * Allowed in read-only mode because this method only validates and stores nothing. Every
     * validation outcome comes back as 200 with the result as the body; only the permission check
     * produces another status.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    public Response validateConfig(
            final ConfigurationData config,
            @Context HttpServletRequest request) {

        UserProfile userProfile = this.userManager.getRemoteUser(request);

        // An anonymous request (no remote user) and a non-admin user both get 403 with an empty
        // body, and the validator is never called.
        if (userProfile == null || !this.userManager.isSystemAdmin(userProfile.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN)
                    .cacheControl(Utils.ccNoCache)
                    .build();
        }

        // The second argument is null because the validator's context type is Void.
        ValidationResult result = this.configurationDataValidator.validate(config, null);
        return Response.ok()
                .entity(result)
                .cacheControl(Utils.ccNoCache)
                .build();
    }

}
