package de.priritor.reconfigure.cronexpressionrest;

/**
 * Validates the cron expressions of scheduled jobs.
 */
public interface CronExpressionValidator {
    boolean isValid(String cronExpression);

    /** The next time the expression fires, in milliseconds since the epoch, or -1 if it is empty or invalid */
    long getNextScheduledSyncAsLong(String cronString);
}
