/*
 * Exposes two sysadmin-only JAX-RS POST endpoints for multi-IdP metadata. The base path reads
 * every IdP from one metadata URL, hands them to MetadataIntoConfigurationMerger together with a
 * configuration, and returns the MultiIdPMetadataMergeResult as JSON. The /createNames path runs a
 * Groovy name expression over each IdP in the metadata and returns the generated names. Both
 * endpoints parse the raw body with the shared ObjectMapper, check privileges, answer a blank URL
 * or a MetadataException with 400 and an ErrorResponse, and mark every response as not cacheable.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.ErrorResponse;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.MetadataException;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import groovy.lang.Script;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * REST-Service to read/merge metadata to configuration.
 */
@Path("/mergeMetadata")
@Component
public class MergeMetadataRESTResource {

	private static final Logger logger = LoggerFactory.getLogger(MergeMetadataRESTResource.class);

	private final SAMLWrapper samlWrapper;
	private final RunningConfiguration pluginConfiguration;
	private final MetadataIntoConfigurationMerger metadataMerger;
	private final PrivilegeChecker privilegeChecker;
	/**
	 * One mapper serves both endpoints; Jackson's readValue may be called concurrently once the
	 * mapper is configured, and it is never reconfigured here.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Constructor.
	 *
	 * @param samlWrapper The SAMLWrapper to use, provided via dependency injection.
	 * @param pluginConfiguration The plugin configuration, provided via dependency
	 *                            injection.
	 * @param privilegeChecker The PrivilegeChecker to use, provided via dependency injection.
	 * @param metadataMerger The metadataIntoConfigurationMerger to use, provided via dependency injection.
	 */
	@Inject
	public MergeMetadataRESTResource(SAMLWrapper samlWrapper, RunningConfiguration pluginConfiguration,
									 PrivilegeChecker privilegeChecker, MetadataIntoConfigurationMerger metadataMerger) {
		this.samlWrapper = samlWrapper;
		this.pluginConfiguration = pluginConfiguration;
		this.privilegeChecker = privilegeChecker;
		this.metadataMerger = metadataMerger;
	}

	/**
	 * Reads metadata from given metadataURL and tries to merge it into currently configured IdPs.
	 *
	 * @param mergeInfoJson The MetadataMergeInformation as json.
	 * @param request The HttpServletRequest.
	 * @return A Response for the REST-Endpoint.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response readMetadataFromURL(String mergeInfoJson, @Context HttpServletRequest request)
			throws InsufficientUserPrivilegeException, IOException {
		MetadataMergeInformation mergeInfo = objectMapper.readValue(mergeInfoJson, MetadataMergeInformation.class);
		// A failed check propagates as the declared InsufficientUserPrivilegeException instead of
		// being turned into an error response here.
		this.privilegeChecker.checkPrivileges(request, this.privilegeChecker.getPrivilegeFactory().isSysadmin());
		// A configuration sent by the client takes precedence, so unsaved edits can be merged;
		// only when it is absent is the running configuration used.
		ConfigurationData configurationData = mergeInfo.getConfigurationData();
		if (configurationData == null) {
			configurationData = pluginConfiguration.getConfigurationData();
		}
		// A URL already held in the configuration wins over the one in the request. For example,
		// with commonMetadataUrl "  " and a request URL X, X is used and also written into the
		// configuration so the merged result carries it.
		String metadataURL = configurationData.commonMetadataUrl;
		if (metadataURL == null || metadataURL.trim().isEmpty()) {
			metadataURL = mergeInfo.getMetadataURL();
			configurationData.commonMetadataUrl = mergeInfo.getMetadataURL();
		}
		// Reached with a blank URL only when both the configuration and the request lack one.
		if(metadataURL == null || metadataURL.trim().isEmpty()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(Utils.asJson(new ErrorResponse("no metadata URL provided"))).cacheControl(Utils.ccNoCache)
					.build();
		}

		try {
			// The certificate flag, the signing certificate and the skip list come straight from
			// the request; a null skip list has already become an empty list in
			// MetadataMergeInformation.
			Collection<IdPMetadata> metadataCollection = samlWrapper.readMultipleIdPMetadata(metadataURL, mergeInfo.isIgnoreCertificate(),
							mergeInfo.getMetadataCertificate(), mergeInfo.getIdpsToSkip());
			MultiIdPMetadataMergeResult mergeResult = metadataMerger.mergeMultiIdpMetadata(configurationData, metadataCollection);
			// Only the log message depends on the change flag; the response below is built the
			// same way in both cases.
			if(mergeResult.isChanged()) {
				logger.info("\n=================================================\n" +
							"Merged multi-IdP Metadata, needs to be saved:\n" +
							"Added IdPs:   {}\nChanged IdPs: {}\nRemoved IdPs: {}\n" +
							"=================================================",
							mergeResult.getAddedIds(), mergeResult.getChangedIds(), mergeResult.getRemovedIds());
			}
			else {
				logger.info("Multi-IdP Metadata has not changed");
			}
			// The status is 200 even when validation failed after merging; the client must read
			// the valid flag and errors inside the serialized result.
			return Response.ok().entity(Utils.asJson(mergeResult)).cacheControl(Utils.ccNoCache).build();
		} catch (MetadataException e) {
			logger.error("Fetching Metadata failed", e);
			return Response.status(Status.BAD_REQUEST)
					.entity(Utils.asJson(new ErrorResponse("Fetching Metadata failed: " + e.getMessage())))
					.cacheControl(Utils.ccNoCache).build();
		}
	}

	/**
	 * Body of the createNames request. It has no ignore-unknown setting, so with Jackson's
	 * defaults an unexpected JSON property makes readValue throw.
	 */
	private static class CreateNamesData {

		private final String metadataURL;
		private final String generateNamesGroovy;
		private final List<String> idpsToSkip;

		@JsonCreator
		public CreateNamesData(@JsonProperty("metadataURL") String metadataURL,
				@JsonProperty("generateNamesGroovy") String generateNamesGroovy,
				@JsonProperty("idpsToSkip") List<String> idpsToSkip) {
			this.metadataURL = metadataURL;
			this.generateNamesGroovy = generateNamesGroovy;
			// An empty list stands in for a missing skip list, so it can be passed on without a
			// null check.
			this.idpsToSkip = idpsToSkip == null ? Collections.emptyList() : idpsToSkip;
		}

		public String getMetadataURL() {
			return metadataURL;
		}

		public String getGenerateNamesGroovy() {
			return generateNamesGroovy;
		}

		public List<String> getIdpsToSkip() {
			return idpsToSkip;
		}

	}

	/**
	 * Creates names for the IdPs in the metadata at given URL.
	 *
	 * @param createNamesJson The CreateNamesData as json.
	 * @param request The HttpServletRequest.
	 * @return A Response for the REST-Endpoint containing the generated names.
	 */
	@Path("/createNames")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response generateIdPNames(String createNamesJson, @Context HttpServletRequest request)
			throws InsufficientUserPrivilegeException, IOException {
		CreateNamesData namesData = objectMapper.readValue(createNamesJson, CreateNamesData.class);
		this.privilegeChecker.checkPrivileges(request, this.privilegeChecker.getPrivilegeFactory().isSysadmin());
		String groovy = namesData.getGenerateNamesGroovy();
		String metadataURL = namesData.getMetadataURL();
		if(metadataURL == null || metadataURL.trim().isEmpty()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(Utils.asJson(new ErrorResponse("no metadata URL provided"))).cacheControl(Utils.ccNoCache)
					.build();
		}
		// The script is compiled once and reused for every IdP; a compilation error is thrown here
		// and is not caught by the MetadataException handler below.
		Script nameScript = MetadataIntoConfigurationMerger.createGenerateNameForIdpScript(groovy);

		try {
			// Unlike the merge endpoint, this always passes true for the certificate flag and no
			// signing certificate, whatever the client sends.
			Collection<IdPMetadata> metadataCollection = samlWrapper.readMultipleIdPMetadata(metadataURL, true, null,
					namesData.getIdpsToSkip());
			List<String> nameList = new ArrayList<>();
			for (IdPMetadata idPMetadata : metadataCollection) {
				// No IdP configuration exists yet for these entries, so 0 is bound as the id;
				// names appear in the iteration order of the collection.
				String name = metadataMerger.generateNameForIdP(nameScript, idPMetadata, 0);
				nameList.add(name);
			}
			return Response.ok().entity(Utils.asJson(nameList)).cacheControl(Utils.ccNoCache).build();
		} catch (MetadataException e) {
			logger.error("Fetching Metadata failed", e);
			return Response.status(Status.BAD_REQUEST)
					.entity(Utils.asJson(new ErrorResponse("Fetching Metadata failed: " + e.getMessage())))
					.cacheControl(Utils.ccNoCache).build();
		}

	}

}
