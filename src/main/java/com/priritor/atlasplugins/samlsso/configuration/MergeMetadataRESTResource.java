/*
 * Serves a POST endpoint at /mergeMetadata that fetches metadata for one or more IdPs from a URL,
 * merges it into a configuration and optionally stores the result. Only a logged-in system
 * administrator gets past the first check. The request body names either a configuration to merge
 * into or none, in which case the stored plugin configuration is used. Merging and validation are
 * done by MetadataIntoConfigurationMerger. Storing happens through PluginConfiguration.update only
 * when the body asks for it and validation passed, and every response carries the no-cache header
 * from Utils.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.servlet.ErrorResponse;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.MetadataException;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/mergeMetadata")
public class MergeMetadataRESTResource {
    private static final Logger logger = LoggerFactory.getLogger(
			MergeMetadataRESTResource.class
	);

	private final SAMLWrapper samlWrapper;
	private final PluginConfiguration pluginConfiguration;
	private final UserManager userManager;
	private final MetadataIntoConfigurationMerger metadataMerger;

	public MergeMetadataRESTResource(
			SAMLWrapper samlWrapper,
			PluginConfiguration pluginConfiguration,
			@ComponentImport UserManager userManager,
			MetadataIntoConfigurationMerger metadataMerger
	) {
		this.samlWrapper = samlWrapper;
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
		this.metadataMerger = metadataMerger;
	}

	/**
	 * Status codes: 403 for a missing or non-admin user; 400 for no URL, a failed fetch, or an
	 * invalid result with store requested; 500 when storing fails; otherwise 200 with the
	 * MetadataMergeResult.
	 */
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response readMetadataFromURL(MetadataMergeInformation mergeInfo, @Context HttpServletRequest request) {
		// fail if user not logged in or not authorized for this resource
		UserProfile userProfile = userManager.getRemoteUser(request);
		// A missing profile and a non-admin user both end here with an empty 403.
		if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Response.Status.FORBIDDEN).cacheControl(Utils.ccNoCache).build();
		}

		ConfigurationData configurationData = mergeInfo.configurationData;
		// get URL form plugin configuration
		if (configurationData == null) {
			configurationData = this.pluginConfiguration.getConfigurationData();
		}
		// A URL already in the configuration wins over the request's; the request URL is only used
		// when this one is null or blank.
		String metadataURL = configurationData.commonMetadataUrl;
		// if not present take URL from request
		if (metadataURL == null || metadataURL.trim().isEmpty()) {
			metadataURL = mergeInfo.metadataURL;
			// Writes the request URL into the configuration being merged, so it becomes that
			// configuration's common metadata URL.
			configurationData.commonMetadataUrl = mergeInfo.metadataURL;
		}

		// A blank or whitespace-only URL counts as missing, same as null.
		if (metadataURL == null || metadataURL.trim().isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new ErrorResponse("no metadata URL provided"))
					.cacheControl(Utils.ccNoCache)
					.build();
		}

		try {
			// ignoreCertificate is passed straight to the metadata reader for this fetch.
			Collection<IdPMetadata> metadataCollection = samlWrapper.readMultipleIdPMetadata(metadataURL, mergeInfo.ignoreCertificate);
			MetadataMergeResult mergeResult = this.metadataMerger.merge(configurationData, metadataCollection);

			boolean valid = mergeResult.validationResult.isValid();
			if (mergeInfo.store) {
				if(valid){
					// A false return from update means nothing was stored, so the client gets 500
					// together with the merged result.
					boolean updateResult = this.pluginConfiguration.update(mergeResult.configurationData);
					if (updateResult) {
						mergeResult.stored = true;
						mergeResult.message = "Configuration update was successful";
						return Response.ok().entity(mergeResult).cacheControl(Utils.ccNoCache).build();
					} else {
						mergeResult.message = "Storing configuration failed, check log files";
						return Response.serverError().entity(mergeResult).cacheControl(Utils.ccNoCache).build();
					}
				} else {
					mergeResult.stored = false;
					mergeResult.message = "Configuration validation failed and storing was requested";
					// The merged result is still returned, so the client can see which validation
					// checks failed.
					return Response.status(Response.Status.BAD_REQUEST).entity(mergeResult).cacheControl(Utils.ccNoCache).build();
				}
			}else{
				// Without store the answer is always 200, even for an invalid result; only the
				// message tells the two cases apart.
				if(valid)
					mergeResult.message = "Merge successful";
				else
					mergeResult.message = "Merge successful, but configuration validation failed";
				mergeResult.stored = false;
				return Response.ok().entity(mergeResult).cacheControl(Utils.ccNoCache).build();
			}

		} catch (MetadataException e) {
			// Only MetadataException is turned into a 400 with its message; any other exception
			// leaves the method.
			logger.error("Fetching Metadata failed", e);
			return Response.status(Response.Status.BAD_REQUEST)
				.entity(new ErrorResponse("Fetching Metadata failed: " + e.getMessage()))
				.cacheControl(Utils.ccNoCache)
				.build();
		}
	}
}
