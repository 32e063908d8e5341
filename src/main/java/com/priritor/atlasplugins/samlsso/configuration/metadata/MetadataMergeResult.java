package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.validate.api.ValidationResult;

/**
 * Result of loading and merging metadata for all configured IdPs.
 * When returned to the REST-client, it is formatted as JSON-String.
 */
@JsonAutoDetect
public class MetadataMergeResult {

	public MetadataMergeResult(ConfigurationData configurationData,
			ValidationResult validationResult) {
		this.configurationData = configurationData;
		this.validationResult = validationResult;
	}

	public String message = null;
	public boolean stored = false;

	public ConfigurationData configurationData;
	public ValidationResult validationResult;
}
