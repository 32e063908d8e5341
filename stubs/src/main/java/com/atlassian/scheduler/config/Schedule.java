// Stand-in for Atlassian's atlassian-scheduler Schedule: when a job runs, by cron expression or by interval.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {

    private final String cronExpression;
    private final long intervalInMillis;
    private final Date firstRunTime;

    private Schedule(String cronExpression, long intervalInMillis, Date firstRunTime) {
        this.cronExpression = cronExpression;
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(cronExpression, 0, null);
    }

    /** Runs first at firstRunTime (null: now), then every intervalInMillis (0: only once). */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(null, intervalInMillis, firstRunTime);
    }

    /** The cron expression, or null for an interval schedule. */
    public String getCronExpression() {
        return cronExpression;
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }

    @Override
    public String toString() {
        return cronExpression != null ? "cron " + cronExpression : "every " + intervalInMillis + " ms from " + firstRunTime;
    }
}
