/*
 * Scheduled job that refreshes SAML identity provider metadata from remote URLs and writes the
 * outcome back into the running plugin configuration. The constructor registers this runner under
 * JOB_RUNNER_KEY, the key ReloadMetadataJobScheduler uses to build the job, and destroy removes it
 * again. Each run first refreshes every SAML IdP that auto-reloads from its own URL, and stores
 * the configuration if any fetch was attempted. It then, if enabled, merges a common metadata
 * source describing several IdPs and stores the result together with a MultiMetadataStatus.
 * Failures are logged and recorded in the configuration, not reported to the scheduler.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata.reload;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataIntoConfigurationMerger;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiIdPMetadataMergeResult;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiMetadataStatus;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.MetadataException;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class ReloadMetadataJobRunner implements JobRunner, DisposableBean
{
    private static final Logger logger = LoggerFactory.getLogger(ReloadMetadataJobRunner.class);

    /**
     * The key is derived from the class's canonical name. The scheduler's JobConfig must use this
     * same key for runs to reach this runner.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(ReloadMetadataJobRunner.class.getCanonicalName());

    private final RunningConfiguration pluginConfiguration;

    private final SAMLWrapper samlWrapper;

    private final SchedulerService schedulerService;

    private final MetadataIntoConfigurationMerger metadataIntoConfigurationMerger;

    @Inject
    public ReloadMetadataJobRunner(@ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration, SAMLWrapper  samlWrapper, MetadataIntoConfigurationMerger metadataIntoConfigurationMerger) {
        this.pluginConfiguration = pluginConfiguration;
        this.samlWrapper = samlWrapper;
        this.metadataIntoConfigurationMerger = metadataIntoConfigurationMerger;
        this.schedulerService = schedulerService;

        // Registering during construction makes the runner available as soon as the bean exists.
        // destroy has to undo it.
        this.schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);

        logger.info("Created and registered ReloadMetadataJobRunner");
    }

    public void destroy() {
        logger.debug("Unregistering {} from JobRunner", JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }


    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest)
    {
        logger.debug("Starting metadata reload");
        updateMetadata();
        // Always reports success to the scheduler. Per-IdP and common-metadata failures are
        // recorded as statuses inside the configuration instead.
        return JobRunnerResponse.success();
    }

    public void updateMetadata() {
        boolean fetchedMetadataFromAtLeastOneIdP = false;

        // This one object is modified in place by the per-IdP reloads and is then handed to the
        // common merge. The merge therefore sees the per-IdP changes.
        ConfigurationData configurationData = pluginConfiguration.getConfigurationData();

        for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations)
        {
            if (idpConfig instanceof SamlIdpConfigurationData)
            {
                logger.debug("Checking metadata for SAML IdP {}", idpConfig.id);
                // The call sits before the || so it runs for every SAML IdP. With the operands
                // swapped, short-circuiting would skip all IdPs after the first successful fetch.
                fetchedMetadataFromAtLeastOneIdP = reloadSamlMetadata((SamlIdpConfigurationData) idpConfig) || fetchedMetadataFromAtLeastOneIdP;
            }
            else
            {
                logger.debug("Skipping metadata reload for non-SAML IdP {}", idpConfig.id);
            }
        }

        // A fetch counts even when it failed, so FAILED statuses and reload timestamps are
        // persisted too.
        if (fetchedMetadataFromAtLeastOneIdP)
        {
            logger.debug("Metadata was fetched, storing configuration");
            pluginConfiguration.update(configurationData);
        }
        else
        {
            logger.debug("No metadata fetch happened, no need to store config");
        }

        try
        {
            final MultiIdPMetadataMergeResult mergeResult = reloadCommonMetadata(configurationData);

            if (mergeResult.isChanged())
            {
                logger.warn("Common IdP Metadata has changed: =================");
                logger.warn("Added IdPs:   {}", mergeResult.getAddedIds());
                logger.warn("Changed IdPs: {}", mergeResult.getChangedIds());
                logger.warn("Removed IdPs: {}", mergeResult.getRemovedIds());
                logger.warn("==================================================");
            }
            else
            {
                logger.info("Common IdP Metadata is not changed" );
            }

            // If the merge is valid, the merged configuration is stored. Otherwise the merged data
            // is dropped and only the status is attached to the configuration currently held by
            // pluginConfiguration.
            if ( mergeResult.getValidationResult().isValid() )
            {
                ConfigurationData changedConfig = mergeResult.getConfigurationData();
                changedConfig.multiMetadataStatus = new MultiMetadataStatus( mergeResult );
                pluginConfiguration.update( changedConfig );
            }
            else
            {
                ConfigurationData currentConfigurationData = pluginConfiguration.getConfigurationData();
                currentConfigurationData.multiMetadataStatus = new MultiMetadataStatus( mergeResult );
                pluginConfiguration.update(currentConfigurationData);
            }


        }
        catch (MetadataException e)
        {
            // On a MetadataException a failed result with empty id lists is built. The stored
            // status then shows success false, the exception message, and no changes.
            logger.warn( "Failed to load common metadata", e );

            ConfigurationData currentConfigurationData = pluginConfiguration.getConfigurationData();

            MultiIdPMetadataMergeResult failedResult = new MultiIdPMetadataMergeResult(
                    false,
                    currentConfigurationData,
                    ValidationResult.create(),
                    "Failed to load Metadata: " + e.getMessage(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList());
            currentConfigurationData.multiMetadataStatus = new MultiMetadataStatus( failedResult );

            pluginConfiguration.update( currentConfigurationData );
        }
    }

    /**
     * Returns an unchanged, successful result without any network access when auto-reload is off
     * or no URL is set. The checks run in that order, so a disabled reload reports that reason
     * even when the URL is also empty.
     */
    private MultiIdPMetadataMergeResult reloadCommonMetadata( @Nonnull final ConfigurationData configurationData ) throws MetadataException
    {
        if ( !configurationData.commonMetadataAutoReload )
        {
            return MultiIdPMetadataMergeResult.createdUnchanged( configurationData, "Common Metadata Reloading is not enabled" );
        }

        if ( StringUtil.isNullOrEmpty(configurationData.commonMetadataUrl) )
        {
            return MultiIdPMetadataMergeResult.createdUnchanged( configurationData, "Common Metadata URL is not set" );
        }

        // A MetadataException thrown by the reader is not caught here and propagates to the catch
        // in updateMetadata.
        final Collection<IdPMetadata> metadataCollection = samlWrapper.readMultipleIdPMetadata(
                    configurationData.commonMetadataUrl,
                    false,
                    configurationData.commonMetadataCertificate,
                    configurationData.commonMetadataIdpsToSkip );

        return metadataIntoConfigurationMerger.mergeMultiIdpMetadata( configurationData, metadataCollection );
    }

    /**
     * A fetch is attempted only when a non-empty metadata URL is set, inline metadata XML is not
     * in use, and auto-reload is on. The return value tells updateMetadata whether the
     * configuration needs storing.
     */
    private boolean reloadSamlMetadata(SamlIdpConfigurationData samlConfig) {
        boolean fetched = false;
        if (samlConfig.metadataurl != null && !samlConfig.metadataurl.isEmpty() && !samlConfig.useMetadataxml && samlConfig.autoReloadMetadata) {
            fetched = true;
            try
            {
                logger.debug("Checking metadata for IdP {} {} for updates on URL {}", samlConfig.id, samlConfig.name, samlConfig.metadataurl);

                // The timestamp is set before the fetch, so a failed attempt still records when it
                // was tried.
                samlConfig.lastMetadataReload = System.currentTimeMillis();

                final IdPMetadata idPMetadata =
                        samlWrapper.readIdPMetadata(samlConfig.metadataurl, samlConfig.metadataignorecert, samlConfig.metadataSignatureCertificate);

                // The status becomes UPDATED when the merger reports a change to samlConfig and
                // ACTUAL when nothing differed. A MetadataException from the read or the merge
                // sets FAILED instead.
                final boolean hasChanged = metadataIntoConfigurationMerger.mergeIdpMetadata( samlConfig, idPMetadata );

                if ( hasChanged )
                {
                    samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.UPDATED;
                }
                else
                {
                    samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.ACTUAL;
                }
            }
            catch (MetadataException e)
            {
                logger.error("Reloading metadata for IdP {} {} failed", samlConfig.id, samlConfig.name, e);
                samlConfig.metadataReloadStatus = SamlIdpConfigurationData.MetadataReloadStatus.FAILED;
            }
        }
        else
        {
            logger.debug("Metadata reloading is not enabled for IdP {} {}", samlConfig.id, samlConfig.name);
        }
        return fetched;
    }
}
