/*
 * Upgrades an enforce-SSO list that still equals an older default to the current JiraDefaults
 * patterns, leaving every other value as it is.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates Jira-specific configuration values of older configurations.
 */
@JiraComponent
public class JiraConfigurationMigrator extends ConfigurationMigrator {
    private final static Logger logger = LoggerFactory.getLogger(JiraConfigurationMigrator.class);
    private static final String OLD_ENFORCE_SSO_URLS = "/default.jsp,/secure/Dashboard.jspa,/secure/MyJiraHome.jspa";

    @Override
    public ConfigurationData migrateSpecific(ConfigurationData configData) {
        // Objects.equals compares the whole list, so a single edited or added entry skips the
        // update, and a null list never matches. The old entries use unescaped dots; the new ones
        // escape them and allow an optional query, so "/default.jsp?x=1" matches
        // "/default\.jsp\??.*".
        if (Objects.equals(configData.enforceSsoDestinations, Utils.splitString(OLD_ENFORCE_SSO_URLS))) {
            logger.warn("Updating enforceSSODestinations to {}", JiraDefaults.ENFORCE_SSO_URLS);
            configData.enforceSsoDestinations = Utils.splitString(JiraDefaults.ENFORCE_SSO_URLS);
        }
        return configData;
    }
}
