/*
 * Request body of the merge endpoint; a null configurationData makes the endpoint use the stored
 * configuration.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataMergeInformation {
	public String metadataURL;
	public boolean ignoreCertificate = false;
	public boolean store = false;
	public ConfigurationData configurationData;

	public MetadataMergeInformation() {
	}
}
