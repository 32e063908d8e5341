// Stand-in host's scheduler (for Atlassian's atlassian-scheduler SchedulerService): runs the registered job runners on
// a ScheduledExecutorService, by interval or by Quartz-style cron expression. Scheduling a JobId again replaces its job.
package host.common;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@Component
public class HostSchedulerService implements SchedulerService, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(HostSchedulerService.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "stand-in-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Date firstRun = calculateNextRunTime(jobConfig.getSchedule());
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig);
        jobs.put(jobId, job);
        job.runAt(firstRun);
        log.debug("Scheduled job {} ({}), first run {}", jobId, jobConfig.getSchedule(), firstRun);
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs.values().stream().filter(job -> job.config.getJobRunnerKey().equals(jobRunnerKey)).collect(Collectors.toList());
    }

    @Override
    public Date calculateNextRunTime(Schedule schedule) throws SchedulerServiceException {
        Date now = new Date();
        if (schedule.getCronExpression() == null) {
            return schedule.getFirstRunTime() == null || schedule.getFirstRunTime().before(now) ? now : schedule.getFirstRunTime();
        }
        try {
            return CronExpressionParser.nextRunTime(schedule.getCronExpression(), now);
        } catch (IllegalArgumentException e) {
            throw new SchedulerServiceException("Invalid cron expression: " + schedule.getCronExpression(), e);
        }
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    private final class Job implements JobDetails, Runnable {

        private final JobId id;
        private final JobConfig config;
        private Date nextRun;
        private ScheduledFuture<?> future;

        private Job(JobId id, JobConfig config) {
            this.id = id;
            this.config = config;
        }

        @Override
        public JobId getJobId() {
            return id;
        }

        /** Schedules the next run; null ends the job. Does nothing once the job is unscheduled or replaced. */
        private void runAt(Date time) {
            synchronized (HostSchedulerService.this) {
                if (jobs.get(id) != this) {
                    return;
                }
                if (time == null) {
                    jobs.remove(id);
                    return;
                }
                nextRun = time;
                future = executor.schedule(this, Math.max(0, time.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void run() {
            if (jobs.get(id) != this) {
                return;
            }
            JobRunner runner = runners.get(config.getJobRunnerKey());
            try {
                if (runner == null) {
                    log.warn("Job {}: no job runner is registered for {}", id, config.getJobRunnerKey());
                } else {
                    log.debug("Running job {}", id);
                    runner.runJob(new JobRunnerRequest() {
                    });
                }
            } catch (RuntimeException e) {
                log.error("Job {} failed", id, e);
            } finally {
                Schedule schedule = config.getSchedule();
                if (schedule.getCronExpression() != null) {
                    runAt(CronExpressionParser.nextRunTime(schedule.getCronExpression(), new Date()));
                } else {
                    runAt(schedule.getIntervalInMillis() > 0 ? new Date(nextRun.getTime() + schedule.getIntervalInMillis()) : null);
                }
            }
        }
    }
}
