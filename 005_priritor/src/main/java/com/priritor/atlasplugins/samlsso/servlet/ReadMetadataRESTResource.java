/*
 * Serves an admin-only JSON POST that reads identity provider details from SAML metadata and
 * returns them as JSON. The metadata comes either from pasted XML or from a URL, and the
 * SAMLProcessor does the reading. Anonymous or non-admin callers get 401. Blank input and every
 * fetch or parse failure become 400 with a text message.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.samlprocessor.InformationFromIdPMetadata;
import com.priritor.samlprocessor.MetadataException;
import com.priritor.samlprocessor.SAMLProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.URIException;

/**
 * REST resource to read IdP information from SAML Metadata.
 */
@Path("/readMetadata")
public class ReadMetadataRESTResource {
	
	private SAMLProcessor samlProcessor;
	private final UserManager userManager;

	private final CacheControl cacheControl;

	/**
	 * Takes the processor from the service once, at construction, so later changes to the
	 * service's processor are not seen here.
	 */
	public ReadMetadataRESTResource(SamlSsoService samlSsoService, UserManager userManager) {
		this(samlSsoService.getSamlProcessor(), userManager);
	}
	
	public ReadMetadataRESTResource(SAMLProcessor samlProcessor, UserManager userManager) {
		this.samlProcessor = samlProcessor;
		this.userManager = userManager;

		cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
	}
	
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response readMetadataFromURL(
			MetadataFetchingInformation fetchingInfo, @Context HttpServletRequest request) {
		UserProfile userProfile = userManager.getRemoteUser(request);
		// The null check runs first, so an anonymous request returns 401 before getUserKey is
		// called on a null profile.
		if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		try {
			InformationFromIdPMetadata ret;
			// The flag alone picks the source, and the other input field is ignored, so a request
			// with both XML and URL set uses only one of them.
			if (fetchingInfo.useMetadataxml) {
				// Whitespace-only input counts as missing, so "   " yields 400 "no XML provided".
				if (fetchingInfo.metadataXML == null || fetchingInfo.metadataXML.trim().isEmpty()) {
					return Response.status(Status.BAD_REQUEST).entity("no XML provided").build();
				} else {
					ret = samlProcessor.readIdpMetadataFromString(fetchingInfo.metadataXML);
				}
			} else {
				if (fetchingInfo.metadataURL == null || fetchingInfo.metadataURL.trim().isEmpty()) {
					return Response.status(Status.BAD_REQUEST).entity("no URL provided").build();
				} else {
					// The ignoreCertificate value from the client is passed straight to the
					// processor.
					ret = samlProcessor.readIdpMetadataFromURL(fetchingInfo.metadataURL, fetchingInfo.ignoreCertificate);
				}
			}
			return Response.ok().entity(ret).build();
		} catch (URIException e) {
			return Response.status(Status.BAD_REQUEST).entity("Invalid URL")
					.build();
		} catch (HttpException e) {
			return Response.status(Status.BAD_REQUEST).entity("Fetching Metadata from URL failed: " + e.getMessage())
					.build();
		} catch (IOException e) {
			return Response.status(Status.BAD_REQUEST).entity("Fetching Metadata from URL failed: " + e.getMessage())
					.build();
		} catch (MetadataException e) {
			return Response.status(Status.BAD_REQUEST).entity("Fetching Metadata from URL failed: " + e.getMessage())
					.build();
		}
	}

	
}
