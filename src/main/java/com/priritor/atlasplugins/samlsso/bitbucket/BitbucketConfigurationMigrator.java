/*
 * Plugs into ConfigurationMigrator with no Bitbucket-specific migration: migrateSpecific returns
 * the same ConfigurationData object it receives, unmodified.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;

@BitbucketComponent
public class BitbucketConfigurationMigrator extends ConfigurationMigrator {

	@Override
	public ConfigurationData migrateSpecific(ConfigurationData configData) {
		return configData;
	}

}
