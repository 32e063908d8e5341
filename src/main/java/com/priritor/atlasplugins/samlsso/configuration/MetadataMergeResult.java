/*
 * Response body of a merge; the endpoint sets message and stored after construction, and the fresh
 * object starts with no message and not stored.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.commons.validate.api.ValidationResult;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class MetadataMergeResult {
	public String message = null;
	public boolean stored = false;
	public ConfigurationData configurationData;
	public ValidationResult validationResult;

	public MetadataMergeResult(
			ConfigurationData configurationData,
			ValidationResult validationResult
	) {
		this.configurationData = configurationData;
		this.validationResult = validationResult;
	}
}
