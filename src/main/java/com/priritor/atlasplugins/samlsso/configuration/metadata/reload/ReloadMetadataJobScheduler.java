/*
 * Keeps the periodic metadata reload job in step with the plugin configuration. The scheduler
 * registers itself as a configuration listener on construction. Whenever the configured reload
 * interval differs from the last one seen, it schedules the job for ReloadMetadataJobRunner's key;
 * when the configuration is cleared, it unschedules it. destroy only removes the listener and does
 * not unschedule the job.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata.reload;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import jakarta.inject.Inject;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class ReloadMetadataJobScheduler implements PluginConfigurationListener, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(ReloadMetadataJobScheduler.class);

    private static final Random RANDOM = new SecureRandom();

    /**
     * The first run happens between MIN_DELAY and MIN_DELAY plus MAX_JITTER milliseconds after
     * scheduling.
     */
    private static final int MIN_DELAY = 15000;

    private static final int MAX_JITTER = 10000;

    private final SchedulerService  schedulerService;

    private final RunningConfiguration pluginConfiguration;

    /**
     * Holds the last interval seen by configurationUpdated. Starting at 0 means the first update
     * with a non-zero interval always triggers scheduling.
     */
    private int intervalInMinutes = 0;

    /**
     * A single fixed id is used, so every reschedule and the unschedule address the same job.
     */
    private final JobId jobId = JobId.of("com.atlassian.atlasplugins.samlsso.configuration.metadata.reloadjob");

    @Inject
    public ReloadMetadataJobScheduler(@ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration) {
        this.schedulerService = schedulerService;
        this.pluginConfiguration = pluginConfiguration;

        pluginConfiguration.addListener(this);
    }

    public void destroy() {
        logger.debug("Removing as listener from PluginConfiguration");
        pluginConfiguration.removeListener(this);
    }

    public void scheduleMetadataReload() {
        // nextInt returns 0 to 9999, so the first run lands 15,000 to 24,999 ms after now.
        int jitter = RANDOM.nextInt(MAX_JITTER);
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

        // Minutes are converted to milliseconds in int arithmetic. For example, 60 minutes gives
        // 60 * 60 * 1000 = 3,600,000.
        int intervalInMillis = pluginConfiguration.getReloadMetadataIntervalInMinutes() * 60 * 1000;
        // With RUN_ONCE_PER_CLUSTER, each interval runs on only one cluster node.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(ReloadMetadataJobRunner.JOB_RUNNER_KEY).withSchedule(Schedule.forInterval(intervalInMillis, firstRun)).withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);

        try {
            logger.info("Scheduling reload metadata job {} with the interval {}, first run is {} ", jobId, intervalInMillis, firstRun);
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            // Scheduling failures are only logged. intervalInMinutes has already been updated by
            // then, so the same interval is not tried again until it changes.
            logger.error("Scheduling reload metadata job failed!", e);
        }
    }

    public void stopMetadataReloadSchedule() {
        logger.info("Unscheduling metadata reload job {}", jobId);
        schedulerService.unscheduleJob(jobId);
    }

    @Override
    public void configurationUpdated() {
        // Comparing against the cached value means configuration saves that leave the interval
        // alone do not restart the schedule. This includes the saves the reload job itself makes.
        if (pluginConfiguration.getReloadMetadataIntervalInMinutes() != intervalInMinutes) {
            intervalInMinutes = pluginConfiguration.getReloadMetadataIntervalInMinutes();
            scheduleMetadataReload();
        } else {
            logger.debug("Reload metadata interval ins unchanged, no need to reschedule");
        }
    }

    @Override
    public void configurationCleared() {
        stopMetadataReloadSchedule();
    }
}
