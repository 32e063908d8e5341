package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import java.util.Collections;
import java.util.List;

/**
 * Object for json with all information necessary to load from IdP-metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataMergeInformation {

	private final String metadataURL;
	private final boolean ignoreCertificate;
	private final ConfigurationData configurationData;
	private final String metadataCertificate;
	private final List<String> idpsToSkip;

	/**
	 * Constructor.
	 * 
	 * @param metadataURL       The metadataURL to read the metadata from.
	 * @param ignoreCertificate true if the certificate of the metadata URL should
	 *                          be ignored.
	 * @param configurationData The ConfigurationData to merge the metadata into.
	 * @param metadataCertificate The certificate of the metadata to verify the signature of the metadata.
	 * @param idpsToSkip List of identifiers for IdPs to skip.
	 */
	@JsonCreator
	public MetadataMergeInformation(@JsonProperty("metadataURL") String metadataURL,
			@JsonProperty("ignoreCertificate") boolean ignoreCertificate,
			@JsonProperty("configurationData") ConfigurationData configurationData,
			@JsonProperty("metadataCertificate") String metadataCertificate,
			@JsonProperty("idpsToSkip") List<String> idpsToSkip) {
		this.metadataURL = metadataURL;
		// With Jackson, a missing ignoreCertificate defaults to false, so the certificate is
		// checked unless explicitly disabled.
		this.ignoreCertificate = ignoreCertificate;
		// Null means the REST resource falls back to the running plugin configuration.
		this.configurationData = configurationData;
		this.metadataCertificate = metadataCertificate;
		// A missing or null idpsToSkip becomes an empty list, so callers never see null.
		this.idpsToSkip = idpsToSkip == null ? Collections.emptyList() : idpsToSkip;
	}

	/** @return the metadataURL. */
	public String getMetadataURL() {
		return metadataURL;
	}

	/** @return the ignoreCertificate. */
	public boolean isIgnoreCertificate() {
		return ignoreCertificate;
	}

	/** @return the configurationData. */
	public ConfigurationData getConfigurationData() {
		return configurationData;
	}

	/** @return the metadataCertificate. */
	public String getMetadataCertificate() {
		return metadataCertificate;
	}

	/** @return List of identifiers for IdPs to skip. */
	public List<String> getIdpsToSkip() {
		return idpsToSkip;
	}
}
