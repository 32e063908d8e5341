/*
 * Merges a collection of IdP metadata into a ConfigurationData built from the given one by its
 * copy constructor, and validates the outcome. Metadata is matched to configured IdPs by entity
 * id: matches are updated in place in that copy. Unknown entity ids get a new IdpConfiguration
 * with defaults, the first free id, the first free weight in steps of 10 and a generated name. For
 * each entry the merge overwrites the entity id, login and logout URLs, login binding,
 * certificates and attribute mapping, and keeps every other setting. The result is validated even
 * when there is nothing to merge.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import de.priritor.commons.validate.api.ValidationResult;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetadataIntoConfigurationMerger {
	private static final Logger logger = LoggerFactory.getLogger(
			MetadataIntoConfigurationMerger.class
	);
	private final ConfigurationDefaultSetter defaultSetter;
	private final ConfigurationDataValidator validator;

	@Autowired
	public MetadataIntoConfigurationMerger(
			ConfigurationDefaultSetter defaultSetter,
			ConfigurationDataValidator validator
	) {
		this.defaultSetter = defaultSetter;
		this.validator = validator;
	}

	public MetadataMergeResult merge(
			@Nonnull ConfigurationData currentConfigurationData,
			@Nonnull Collection<IdPMetadata> metadataCollection
	) {
		// All changes go into this copy; the MetadataMergeResult carries it back to the caller.
		ConfigurationData configurationData = new ConfigurationData(
				currentConfigurationData
		);
		// An empty collection still yields a validated result, so callers always get a validation
		// outcome.
		if (metadataCollection.isEmpty()) {
			logger.warn(
					"metadataCollection is empty, nothing to merge."
			);
			return new MetadataMergeResult(
					configurationData,
					validator.validate(
							configurationData,
							null
					)
			);
		}

		// HashMap.put keeps the last IdP for a repeated entity id, and a null entity id is a valid
		// key too.
		Map<String, IdpConfiguration> idpConfigurationMap = new HashMap<>();
		// put all currently configured IDPs into a Map
		configurationData.idpConfigurations.forEach(idpConfiguration ->
				idpConfigurationMap.put(
						idpConfiguration.entityId,
						idpConfiguration
				)
		);

		metadataCollection.forEach(idPMetadata -> {
			// reuse the configured IDP with this entity id, otherwise create a new one, then apply the metadata
			IdpConfiguration idpConfiguration = idpConfigurationMap.get(
					idPMetadata.getEntityId()
			);
			if (idpConfiguration == null) {
				idpConfiguration = new IdpConfiguration();
				defaultSetter.addDefaults(idpConfiguration);

				// Scans upward from 1, so existing ids {1, 2, 4} give 3; IdPs created earlier in
				// this merge are already in the list and are skipped as well.
				int id = 1; // find first unused id
				while (containsId(
						configurationData.idpConfigurations,
						id
				)) {
					id++;
				}
				idpConfiguration.id = id;

				// Existing weights {10, 20, 40} give 30; a weight of 15 never blocks a multiple of
				// 10.
				int weight = 10; // find first unused weight with steps of 10
				while (containsWeight(
						configurationData.idpConfigurations,
						weight
				)) {
					weight += 10;
				}
				idpConfiguration.weight = weight;

				// Takes the first value of the organization-name map in its iteration order, so id
				// 3 with organization "Example Org" is named "3: Example Org".
				if (!idPMetadata.getOrganizationNames().isEmpty()) {
					String currentName = (String) idPMetadata.getOrganizationNames().values().iterator().next();
					idpConfiguration.name = id + ": " + currentName;
				} else {
					idpConfiguration.name = id + ": no name";
				}
				logger.debug(
						"Creating new IdPConfiguration for {} with Id {} name {} and weight {}",
						idpConfiguration.entityId,
						idpConfiguration.id,
						idpConfiguration.name,
						idpConfiguration.weight
				);
				// Adding to the list right away lets the id and weight scans for the next new IdP
				// in this merge see this one.
				configurationData.idpConfigurations.add(idpConfiguration);
			}


			idpConfiguration.entityId = idPMetadata.getEntityId();

			idpConfiguration.postBindingURL = idPMetadata.getSsoPOSTUrl();
			idpConfiguration.redirectBindingURL = idPMetadata.getSsoRedirectUrl();
			// POST wins when both URLs exist; with neither, the binding keeps its current value
			// (REDIRECT for a new entry).
			if (idpConfiguration.postBindingURL != null) {
				idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.POST;
			} else if (idpConfiguration.redirectBindingURL != null) {
				idpConfiguration.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
			} else {
				logger.warn("{}: no POST or REDIRECT binding URLs found, validating this config will fail!",
						idpConfiguration.entityId);
			}
			// Logout URLs are overwritten even with null, and selectedLogoutBinding is left as it
			// was.
			idpConfiguration.postBindingLogoutURL = idPMetadata.getSingleLogoutPOSTUrl();

			idpConfiguration.redirectBindingLogoutURL = idPMetadata.getSingleLogoutRedirectUrl();

			// Clearing first makes the metadata's signing certificates replace the old list
			// instead of adding to it.
			idpConfiguration.certificates.clear();
			idpConfiguration.certificates.addAll(
					idPMetadata.getSigningCertificates()
			);

			idpConfiguration.attributeMapping.clear();
			idpConfiguration.attributeMapping.putAll(
					idPMetadata.getAttributes()
			);
		});
		ValidationResult validationResult = this.validator.validate(
				configurationData,
				null
		);
		return new MetadataMergeResult(
				configurationData,
				validationResult
		);
	}

	private boolean containsId(
			Collection<IdpConfiguration> idps,
			int id
	) {
		// Unboxes each id, so a configured IdP with a null id throws here; containsWeight below
		// has the same rule for weight.
		return idps.stream().anyMatch(idp ->
				idp.id.intValue() == id
		);
	}

	private boolean containsWeight(
			Collection<IdpConfiguration> idps,
			int weight
	) {
		return idps.stream().anyMatch(idp ->
				idp.weight.intValue() == weight
		);
	}
}
