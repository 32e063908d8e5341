/*
 * Supplies Bitbucket-specific defaults to the shared ConfigurationDefaultSetter, here the name of
 * Bitbucket's session cookie. The application properties, directory adapter and detector are
 * passed through unchanged.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

@BitbucketComponent("configurationDefaultSetter")
public class BitbucketConfigurationDefaultSetter extends ConfigurationDefaultSetter {

	@Inject
	public BitbucketConfigurationDefaultSetter(@BitbucketImport ApplicationProperties applicationProperties,
			DirectoryAdapter directoryAdapter, JiraServiceDeskDetector jiraServiceDeskDetector) {
		super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
	}

	@Nonnull
	@Override
	public String getSessionIdCookieName() {
		// Returned as a constant, so it is never null.
		return "BITBUCKETSESSIONID";
	}

}
