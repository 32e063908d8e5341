/*
 * Keeps the cluster-wide cleanup job schedule in step with the plugin configuration. On
 * construction it registers as a configuration listener and unschedules jobs left under a legacy
 * runner key. Each configurationUpdated call schedules the job under one fixed JobId, using either
 * a cron expression or a fixed interval, and configurationCleared unschedules it. destroy only
 * removes the listener and leaves any schedule in place. The job itself is carried out by
 * CleanupJobRunner through its runner key.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import jakarta.inject.Inject;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class CleanupJobScheduler implements PluginConfigurationListener, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(CleanupJobScheduler.class);

    /**
     * These values give the first interval run a delay of 15,000 ms plus a random jitter of 0 to
     * 9,999 ms.
     */
    private static final Random RANDOM = new SecureRandom();
    private static final int MIN_DELAY = 15_000;
    private static final int MAX_JITTER = 10_000;

    private final SchedulerService schedulerService;
    private final RunningConfiguration pluginConfiguration;
    /**
     * Because the id is fixed, each call to scheduleCleanup replaces the earlier schedule instead
     * of adding a second job.
     */
    private final JobId jobId = JobId.of("com.atlassian.atlasplugins.samlsso.cleanup.cleanupjob");

    @Inject
    public CleanupJobScheduler(@ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration) {
        this.schedulerService = schedulerService;
        this.pluginConfiguration = pluginConfiguration;
        pluginConfiguration.addListener(this);
        stopOldScheduledJobs();
    }


    @Override
    public void destroy() {
        logger.debug("Removing listener from PluginConfiguration");
        pluginConfiguration.removeListener(this);
    }


    public void scheduleCleanup() {

        // nextInt returns 0 to 9,999 here, so the first run falls between 15,000 and 24,999 ms
        // from now.
        int jitter = RANDOM.nextInt(MAX_JITTER) ;
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
        // Converts minutes to milliseconds with int arithmetic, so 60 minutes gives 3,600,000. It
        // is computed even when the cron branch is taken.
        int intervalInMillis = pluginConfiguration.getTrackerCleanupIntervalInMinutes() * 60 * 1000;

        JobConfig jobConfig;
        // In the cron branch, firstRun and intervalInMillis go unused, and the cron expression
        // alone decides when the job fires.
        if (pluginConfiguration.isUseTrackerCleanupCronExpression()) {
            jobConfig = JobConfig.forJobRunnerKey(CleanupJobRunner.JOB_RUNNER_KEY)
                    .withSchedule(Schedule.forCronExpression(pluginConfiguration.getTrackerCleanupCronExpression()))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
            logger.info("Scheduling Cleanup Job {} with cron expression {}",jobId, pluginConfiguration.getTrackerCleanupCronExpression());
        } else {
            jobConfig = JobConfig.forJobRunnerKey(CleanupJobRunner.JOB_RUNNER_KEY)
                    .withSchedule(Schedule.forInterval(intervalInMillis, firstRun))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
            logger.info("Scheduling Cleanup Job {} with the interval {}, first run is {} ", jobId, intervalInMillis, firstRun);
        }
        try {
            // A failure is only logged: the caller is not told and nothing retries.
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            logger.error("Scheduling cleanup job failed!", e);
        }
    }

    public void stopCleanupSchedule() {
        logger.info("Unscheduling Cleanup Job {}", jobId);
        schedulerService.unscheduleJob(jobId);
    }

    @Override
    public void configurationUpdated() {
        // Every configuration update reschedules the job, even when the cleanup settings did not
        // change.
        scheduleCleanup();
    }

    @Override
    public void configurationCleared() {
        stopCleanupSchedule();
    }


    public void stopOldScheduledJobs() {
        try {
            // Looks up jobs still bound to a legacy runner key so they can be removed.
            List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(JobRunnerKey.of("CompatibilityPluginScheduler.JobRunnerKey.com.resolution.atlasplugins.samlsso.cleanup.CleanupJobHandler"));
            if (oldJobs.isEmpty()) {
                logger.info("No old cleanup jobs found");
            } else {
                oldJobs.forEach(jobDetails -> {
                    schedulerService.unscheduleJob(jobDetails.getJobId());
                    logger.debug("Unscheduled old cleanup job {}", jobDetails.getJobId());
                });
            }
        } catch (Exception e) {
            logger.warn("Unscheduling old cleanup jobs failed", e);
        }
    }
}
