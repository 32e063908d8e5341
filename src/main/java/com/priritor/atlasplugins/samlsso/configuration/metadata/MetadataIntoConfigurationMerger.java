package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.validate.api.ValidationResult;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class to merge values from IdP metadata into the plugin configuration.
 */
@Component
public class MetadataIntoConfigurationMerger {

	private static final Logger logger = LoggerFactory.getLogger(MetadataIntoConfigurationMerger.class);

	private final ConfigurationDefaultSetter defaultSetter;
	private final ConfigurationDataValidator validator;

	/**
	 * Constructor with two parameters for dependency injection.
	 *
	 * @param defaultSetter The ConfigurationDefaultSetter to use.
	 * @param validator The ConfigurationDataValidator to use.
	 */
	@Inject
	public MetadataIntoConfigurationMerger(ConfigurationDefaultSetter defaultSetter, ConfigurationDataValidator validator) {
		this.defaultSetter = defaultSetter;
		this.validator = validator;
	}


	/**
	 * Checks if two String contain different values - NULL-safe.
	 * 
	 * @param dataInConfig   The String from configuration.
	 * @param dataInMetadata The String from IdP metadata.
	 * @return {@code true} if different, {@code false} otherwise.
	 */
	public static boolean differs(String dataInConfig, String dataInMetadata) {
		// Only two nulls count as equal. null against "" counts as different, so an empty value
		// from metadata replaces a missing one.
		if (dataInConfig == null && dataInMetadata == null) {
			return false; // null and "not available" are handled as the same.
		}
		if (dataInConfig != null && dataInMetadata == null) {
			return true;
		}
		if (dataInConfig == null) {
			return true;
		}
		return !dataInConfig.equals(dataInMetadata);
	}

	/**
	 * Corrects the selected login binding if needed.
	 *
	 * @param idpConfiguration The SamlIdpConfigurationData to check and update.
	 * @return {@code true} if the selectedLoginBinding was updated, {@code false} if it didn't need updating.
	 */
	private boolean updateSelectedLoginBinding(SamlIdpConfigurationData idpConfiguration) {
		// This only acts when at least one login URL is missing. With both URLs present the user's
		// choice is kept. With only the redirect URL it forces REDIRECT; with only POST, or with
		// neither, it forces POST.
		if (idpConfiguration.postBindingURL == null || idpConfiguration.redirectBindingURL == null) {
			if (idpConfiguration.postBindingURL == null && idpConfiguration.redirectBindingURL != null) {
				if (idpConfiguration.selectedLoginBinding != SAMLWrapper.Binding.REDIRECT) {
					idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
					return true;
				}
			} else if (idpConfiguration.selectedLoginBinding != SAMLWrapper.Binding.POST) {
				idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.POST;
				return true;
			}
		}
		return false;
	}

	/**
	 * Merges IdP Metadata into the configuration of the IdP.
	 *
	 * @param idpConfiguration The SamlIdpConfigurationData to update from the metadata.
	 * @param idPMetadata      The IdPMetadata to update the configuration with.
	 * @return {@code true} if anything was updated in the SamlIdpConfigurationData, {@code false} if nothing was updated.
	 */
	public boolean mergeIdpMetadata(@Nonnull SamlIdpConfigurationData idpConfiguration, @Nonnull IdPMetadata idPMetadata) {
		logger.debug("Merging IdP metadata for {}", idpConfiguration.idpId);
		boolean changed = false;
		if (differs(idpConfiguration.idpId, idPMetadata.getIdpId())) {
			idpConfiguration.idpId = idPMetadata.getIdpId();
			changed = true;
			logger.debug("idpId differs");
		}
		if (differs(idpConfiguration.postBindingURL, idPMetadata.getPostBindingURL())) {
			idpConfiguration.postBindingURL = idPMetadata.getPostBindingURL();
			changed = true;
			logger.debug("postBindingURL differs");
		}
		if (differs(idpConfiguration.redirectBindingURL, idPMetadata.getRedirectBindingURL())) {
			idpConfiguration.redirectBindingURL = idPMetadata.getRedirectBindingURL();
			changed = true;
			logger.debug("redirectBindingURL differs");
		}
		// The call must come first so it always runs; `changed || ...` would skip it once a URL
		// had changed. It must also follow the two binding-URL merges above, because it reads
		// their new values.
		changed = updateSelectedLoginBinding(idpConfiguration) || changed;
		if (differs(idpConfiguration.postBindingLogoutURL, idPMetadata.getPostBindingLogoutURL())) {
			idpConfiguration.postBindingLogoutURL = idPMetadata.getPostBindingLogoutURL();
			changed = true;
			logger.debug("postBindingLogoutURL differs");
		}
		if (differs(idpConfiguration.postBindingLogoutResponseURL, idPMetadata.getPostBindingLogoutResponseURL())) {
			idpConfiguration.postBindingLogoutResponseURL = idPMetadata.getPostBindingLogoutResponseURL();
			changed = true;
			logger.debug("postBindingLogoutResponseURL differs");
		}
		if (differs(idpConfiguration.redirectBindingLogoutURL, idPMetadata.getRedirectBindingLogoutURL())) {
			idpConfiguration.redirectBindingLogoutURL = idPMetadata.getRedirectBindingLogoutURL();
			changed = true;
			logger.debug("redirectBindingLogoutURL differs");
		}
		if (differs(idpConfiguration.redirectBindingLogoutResponseURL,
				idPMetadata.getRedirectBindingLogoutResponseURL())) {
			idpConfiguration.redirectBindingLogoutResponseURL = idPMetadata.getRedirectBindingLogoutResponseURL();
			changed = true;
			logger.debug("redirectBindingLogoutResponseURL differs");
		}
		// Certificates are compared order-insensitively. The size check catches some duplicate
		// differences, e.g. [a,a] against [a,b] differs. [a,a,b] against [a,b,b] still counts as
		// equal.
		if (idpConfiguration.certificates.size() != idPMetadata.getCertificates().size()
				|| !new HashSet<>(idpConfiguration.certificates).containsAll(idPMetadata.getCertificates())
				|| !new HashSet<>(idPMetadata.getCertificates()).containsAll(idpConfiguration.certificates)) {
			// The list and map are refilled in place rather than reassigned, so the same
			// collection instances stay in the configuration.
			idpConfiguration.certificates.clear();
			idpConfiguration.certificates.addAll(idPMetadata.getCertificates());
			changed = true;
			logger.debug("certificates differ");
		}
		if (!idpConfiguration.attributeMapping.equals(idPMetadata.getAttributeMapping())) {
			idpConfiguration.attributeMapping.clear();
			idpConfiguration.attributeMapping.putAll(idPMetadata.getAttributeMapping());
			changed = true;
			logger.debug("attributeMapping differs");
		}
		// The reload status is set on every merge but does not itself count as a change.
		if (changed) {
			idpConfiguration.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.UPDATED;
		} else {
			idpConfiguration.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.ACTUAL;
		}
		return changed;
	}

    /**
     * Creates Groovy script for generating name for IdPMetadata.
     * @param groovyCode The Groovy code as a String.
     * @return A Groovy script created from the given groovy code.
     */
    public static Script createGenerateNameForIdpScript(@Nonnull String groovyCode) {
	    ImportCustomizer importCustomizer = new ImportCustomizer();
	    // make the groovy.xml classes available to the script without explicit imports:
	    importCustomizer.addStarImports("groovy.xml", "groovy.xml.dom");

	    CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
	    compilerConfiguration.addCompilationCustomizers(importCustomizer);
	    GroovyShell groovyShell = new GroovyShell(compilerConfiguration);
	    return groovyShell.parse(groovyCode);
	}


	/**
	 * Generates a name for an IdP for the given IdPMetadata using the given
	 * generateNameForIdPScript-Groovy-Script.
	 * The IdPMetadata is passed to the generateNameForIdPScript as a Binding with
	 * key 'md'.
	 * The value of id is given to the generateNameForIdPScript as a Binding with key 'id'.
	 *
	 * @param generateNameForIdpScript The Groovy script to use, see {@link #createGenerateNameForIdpScript(String)}.
	 * @param idPMetadata The IdPMetadata to create the name for.
	 * @param id The value for the id-Binding.
	 * @return The name generated by the Groovy script for the given IdPMetadata. If there is an error inside the
	 *      Groovy script, it throws an Exception instead.
	 */
	public String generateNameForIdP(Script generateNameForIdpScript, IdPMetadata idPMetadata, int id) {
		// write idPMetadata to binding as md:
		Binding binding = new Binding();
		// The binding is replaced on the shared Script, so one Script instance must not run on two
		// threads at once.
		binding.setVariable("md", idPMetadata);
		binding.setVariable("id", id);
		generateNameForIdpScript.setBinding(binding);

		Object result = generateNameForIdpScript.run();
		// String.valueOf turns a null script result into "null", so callers never receive null.
		return String.valueOf(result);
	}

	/**
	 * Merges the metadata for multiple IdPs into the plugin configuration.
	 *
	 * @param currentConfigurationData The current ConfigurationData.
	 * @param metadataCollection       The Collection of IdPMetadata to merge, usually read from a commonMetadataURL.
	 * @return A MultiIdPMetadataMergeResult.
	 */
	@Nonnull
	public MultiIdPMetadataMergeResult mergeMultiIdpMetadata(@Nonnull ConfigurationData currentConfigurationData, @Nonnull Collection<IdPMetadata> metadataCollection) {

		List<String> addedIdpIds = new ArrayList<>();
		List<String> changedIdpIds = new ArrayList<>();
		// The merge works on a new ConfigurationData built from the argument, and that object is
		// what the result returns.
		ConfigurationData configurationData = new ConfigurationData(currentConfigurationData);
		// Empty metadata returns early as successful, and nothing is removed. Without this, every
		// IdP created from metadata would be deleted below.
		if(metadataCollection.isEmpty()) {
			logger.warn("metadataCollection is empty, nothing to merge.");
			return new MultiIdPMetadataMergeResult(
					true,
					configurationData,
					validator.validate(configurationData, null),
					"Metadata-collection is empty, nothing to merge",
					Collections.emptyList(),
					Collections.emptyList(),
					Collections.emptyList()
			);
		}
		// Only SAML IdPs are matched, by idpId. If two configurations share an idpId, the later
		// one in the list wins.
		Map<String, SamlIdpConfigurationData> idpConfigurationMap = new HashMap<>();
		configurationData.idpConfigurations.stream().filter(SamlIdpConfigurationData.class::isInstance)
				.forEach(idpConfiguration -> idpConfigurationMap.put(idpConfiguration.idpId, (SamlIdpConfigurationData) idpConfiguration)
				);

		Script generateNameForIdPScript = createGenerateNameForIdpScript(configurationData.idpNameFromMetadataExpression);
		for (IdPMetadata idPMetadata : metadataCollection) {
			boolean added = false;
			SamlIdpConfigurationData idpConfiguration =  idpConfigurationMap.get(idPMetadata.getIdpId());
			if (idpConfiguration == null) {
				// new
				idpConfiguration = createNewIdPConfigurationData(configurationData);
				added = true;
			}
			boolean changed = false;
			// Names are regenerated only for IdPs created from metadata, so manually named IdPs
			// keep their names. For a new IdP the id is assigned before this, so the script sees
			// the real id.
			if (idpConfiguration.createdFromMetadata) {
				String generatedIdPName = this
						.generateNameForIdP(generateNameForIdPScript, idPMetadata, idpConfiguration.id);
				if (!generatedIdPName.equals(idpConfiguration.name)) {
					idpConfiguration.name = generatedIdPName;
					changed = true;
				}
			}
			// The merge call comes first so it runs even when the name already changed.
			changed = mergeIdpMetadata(idpConfiguration, idPMetadata) || changed;
			// A newly added IdP is reported only as added, never also as changed.
			if (added) {
				logger.debug("IdP {} is added", idpConfiguration.idpId);
				addedIdpIds.add(idpConfiguration.idpId);
			} else if (changed) {
				logger.debug("IdP {} is changed", idpConfiguration.idpId);
				changedIdpIds.add(idpConfiguration.idpId);
			} else {
				logger.debug("IdP {} is not modified", idpConfiguration.idpId);
			}
		}

		// This runs after the loop, so IdPs just added are never candidates. Only IdPs flagged
		// createdFromMetadata are removed; manually configured ones stay.
		List<String> removedIds = removeIdPsNoLongerInMetadata(metadataCollection, configurationData);
		ValidationResult validationResult = validator.validate(configurationData, null);
		// This guarantees isValid() below is never called on null.
		if(validationResult == null) {
			validationResult = ValidationResult.create();
		}
		if(validationResult.isValid()) {
			return new MultiIdPMetadataMergeResult(
					true,
					configurationData,
					validationResult,
					"",
					changedIdpIds,
					addedIdpIds,
					removedIds
			);
		}
		else {
			// An invalid merge still returns the merged configuration and id lists, but with
			// success false and only the errors kept.
			return new MultiIdPMetadataMergeResult(
					false,
					configurationData,
					validationResult.reduceToErrors(),
					"Configuration is not valid after merging metadata.",
					changedIdpIds,
					addedIdpIds,
					removedIds
			);
		}
	}

	/**
	 * The new entry is appended to configurationData, so a second new IdP in the same merge sees
	 * this one's id and weight as taken.
	 */
	private SamlIdpConfigurationData createNewIdPConfigurationData(ConfigurationData configurationData) {
		SamlIdpConfigurationData idpConfiguration;
		idpConfiguration = new SamlIdpConfigurationData();
		defaultSetter.addSamlDefaults(idpConfiguration);

		// get first unused id:
		int id = 1;
		while (containsId(configurationData.idpConfigurations, id)) {
			id++;
		}
		idpConfiguration.id = id;

		// Weight is the lowest unused multiple of 10, e.g. weights {10, 30} give 20 and {10, 20,
		// 30} give 40. Weights that are not multiples of 10 never block a slot.
		int weight = 10;
		while (containsWeight(configurationData.idpConfigurations, weight)) {
			weight += 10;
		}

		idpConfiguration.weight = weight;
		idpConfiguration.createdFromMetadata = true; // set this so the name will be reloaded from metadata as well
		idpConfiguration.autoReloadMetadata = false; // Don't reload metadata automatically.
		logger.debug("Creating new IdPConfiguration for {} with Id {} name {} and weight {}", idpConfiguration.idpId,
				idpConfiguration.id, idpConfiguration.name, idpConfiguration.weight);
		configurationData.idpConfigurations.add(idpConfiguration);
		return idpConfiguration;
	}

	private List<String> removeIdPsNoLongerInMetadata(Collection<IdPMetadata> metadataCollection, ConfigurationData configurationData) {
		// Collecting ids into a set makes the membership test per configured IdP constant-time.
		Set<String> idsFromMetadata = metadataCollection.stream().map(IdPMetadata::getIdpId).collect(Collectors.toSet());
		List<String> removedIds = new ArrayList<>();
		// Removal is deferred to a separate list so idpConfigurations is not modified while it is
		// being iterated.
		List<SamlIdpConfigurationData> configsToRemove = new ArrayList<>();
		for (CommonIdpConfigurationData currentIdp : configurationData.idpConfigurations) {
			if (currentIdp instanceof SamlIdpConfigurationData) {
				SamlIdpConfigurationData currentSamlIdp = (SamlIdpConfigurationData) currentIdp;
				if (currentSamlIdp.createdFromMetadata && !idsFromMetadata.contains(currentSamlIdp.idpId)) {
					// this idp was read from metadata, but the new updated metadata does not contain the current
					// idp anymore.
					configsToRemove.add(currentSamlIdp);
					removedIds.add(currentSamlIdp.idpId);
				}
			}
		}
		configurationData.idpConfigurations.removeAll(configsToRemove);
		return removedIds;
	}



	/**
	 * Checks if any of the given IdPs has the given id.
	 *
	 * @param idPs The Collection of IdPs.
	 * @param id   The id to look for.
	 * @return {@code true} if the id is in use by any of the Idps, {@code false} otherwise.
	 */
	private boolean containsId(Collection<CommonIdpConfigurationData> idPs, int id) {
		return idPs.stream().anyMatch(idp -> idp.id == id);
	}

	/**
	 * Checks if any of the given IdPs has the given weight.
	 *
	 * @param idPs   The Collection of IdPs.
	 * @param weight The weight to look for.
	 * @return {@code true} if the weight is in use by any of the Idps, {@code false} otherwise.
	 */
	private boolean containsWeight(Collection<CommonIdpConfigurationData> idPs, int weight) {
		return idPs.stream().anyMatch(idp -> idp.weight == weight);
	}

}
