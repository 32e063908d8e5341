/*
 * A scheduler job runner that deletes SAML authentication trackers and stored response IDs older
 * than their configured ages. The constructor registers it with the scheduler service under
 * JOB_RUNNER_KEY, and destroy unregisters it. CleanupJobScheduler creates the jobs that reach it
 * through that same key. Both maximum ages are read from the running configuration on each run, so
 * a configuration change takes effect at the next run.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.responseidstore.ActiveObjectsResponseIdStore;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class CleanupJobRunner implements JobRunner, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(CleanupJobRunner.class);

    /**
     * The key is the canonical class name, so moving or renaming this class changes the key, and
     * jobs scheduled under the old key no longer reach this runner.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(CleanupJobRunner.class.getCanonicalName());

    private final RunningConfiguration pluginConfiguration;
    private final SAMLAuthenticationTrackerRepository<?> trackerRepository;
    private final ActiveObjectsResponseIdStore responseIdStore;
    private final SchedulerService schedulerService;

    @Inject
    public CleanupJobRunner(RunningConfiguration pluginConfiguration,
                            SAMLAuthenticationTrackerRepository<?> trackerRepository,
                            ActiveObjectsResponseIdStore responseIdStore,
                            @ComponentImport SchedulerService schedulerService) {
        this.pluginConfiguration = pluginConfiguration;
        this.trackerRepository = trackerRepository;
        this.responseIdStore = responseIdStore;
        this.schedulerService = schedulerService;
        // Registration happens in the constructor, so the runner exists as soon as the bean does
        // and scheduled firings have a target.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        logger.info("Created and registered CleanupJobRunner");
    }

    @Override
    public void destroy() {
        logger.debug("Unregistering JobRunner {}", JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {

        final long start = System.currentTimeMillis();
        logger.info("Starting cleanup for Authentication Trackers and Response-Ids");
        // Converts hours to seconds with int arithmetic, so 24 hours gives 86,400, and the result
        // stays within int range only up to 596,523 hours.
        int trackerMaxAgeInSeconds = pluginConfiguration.getTrackerStorageHours() * 60 * 60;
        logger.info("Starting AuthenticationTrackerRepository-cleanup, removing all trackers older than {} seconds",trackerMaxAgeInSeconds);
        // The tracker repository takes its age in seconds, while the response-ID store below takes
        // milliseconds.
        int deletedTrackersCount = trackerRepository.cleanup(trackerMaxAgeInSeconds);

        logger.info("Starting ResponseId-cleanup, removing all response Ids older than {} hours", pluginConfiguration.getResponseIdStorageIntervalInHours());
        // The long literals force long multiplication, so 24 hours gives 86,400,000 ms without
        // overflow.
        long responseIdStorageTimeinMilliseconds = pluginConfiguration.getResponseIdStorageIntervalInHours() * 60L * 60L * 1000L ;
        int deletedResponseIdsCount =  responseIdStore.cleanup(responseIdStorageTimeinMilliseconds);
        logger.info("Cleanup task is done after {} ms, removed {} trackers and {} response ids",(System.currentTimeMillis() - start),deletedTrackersCount,deletedResponseIdsCount);
        // Success is reported whatever the counts are, and an exception from either cleanup
        // propagates out of runJob.
        return JobRunnerResponse.success();
    }
}
