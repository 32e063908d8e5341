/*
 * Lets a system administrator load identity-provider metadata, given either as pasted XML or as a
 * URL, through SAMLWrapper.readIdPMetadata. The parsed IdPMetadata is returned as JSON. Missing
 * input and a SAMLWrapperException both give 400 with an ErrorResponse body, and non-admins get
 * 403.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/readMetadata")
public class ReadMetadataRESTResource {

    private SAMLWrapper samlWrapper;
    private final UserManager userManager;

    public ReadMetadataRESTResource(SAMLWrapper samlWrapper, UserManager userManager) {
        this.samlWrapper = samlWrapper;
        this.userManager = userManager;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    public Response readMetadataFromURL(MetadataFetchingInformation fetchingInfo, @Context HttpServletRequest request) {
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile != null && (userManager.isSystemAdmin(userProfile.getUserKey()))) {
            IdPMetadata idpMetadata;
            try {
                // useMetadataxml picks the source; only the chosen field is checked and used, and
                // the other is ignored.
                if (fetchingInfo.useMetadataxml) {
                    // trim() makes whitespace-only input count as missing, e.g. "   " gives 400
                    // "no XML provided" before SAMLWrapper is called.
                    if (fetchingInfo.metadataXML == null || fetchingInfo.metadataXML.trim().isEmpty()) {
                        return Response.status(Status.BAD_REQUEST).entity(new ErrorResponse("no XML provided")).cacheControl(Utils.ccNoCache).build();
                    }
                    // The second argument is fixed to false for pasted XML; ignoreCertificate from
                    // the request is passed only on the URL path.
                    idpMetadata = samlWrapper.readIdPMetadata(fetchingInfo.metadataXML, false);
                } else {
                    if (fetchingInfo.metadataURL == null || fetchingInfo.metadataURL.trim().isEmpty()) {
                        return Response.status(Status.BAD_REQUEST).entity(new ErrorResponse("no URL provided")).cacheControl(Utils.ccNoCache).build();
                    }
                    idpMetadata = samlWrapper.readIdPMetadata(fetchingInfo.metadataURL, fetchingInfo.ignoreCertificate);
                }
                return Response.ok().entity(idpMetadata).cacheControl(Utils.ccNoCache).build();
            } catch (SAMLWrapperException e) {
                return Response.status(Status.BAD_REQUEST).entity(new ErrorResponse("Fetching Metadata failed: " + e.getMessage())).cacheControl(Utils.ccNoCache).build();
            }
        }
        return Response.status(Status.FORBIDDEN).cacheControl(Utils.ccNoCache).build();
    }
}
