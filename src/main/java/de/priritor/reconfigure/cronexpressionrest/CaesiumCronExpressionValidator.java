/*
 * Checks cron expressions with the Caesium parser and turns a valid one into its next run time, as
 * epoch milliseconds, through the injected scheduler service. getNextScheduledSyncAsLong screens
 * blank and unparseable input via isValid before asking the scheduler. Blank or invalid input, a
 * missing next run and a SchedulerServiceException all return -1 rather than throwing.
 */
package de.priritor.reconfigure.cronexpressionrest;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of {@link CronExpressionValidator} using caesium parser {@link com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser}.
 */
@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class CaesiumCronExpressionValidator implements CronExpressionValidator {
    /**
     * Supplied by the host product through the constructor and used only to compute next run
     * times.
     */
    private final SchedulerService schedulerService;

    private static final Logger logger = LoggerFactory.getLogger(
            CaesiumCronExpressionValidator.class);

    @Autowired
    public CaesiumCronExpressionValidator(
            @ComponentImport SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    @Override
    public boolean isValid(String cronExpression) {
        return CronExpressionParser.isValid(cronExpression);
    }

    @Override
    public long getNextScheduledSyncAsLong(String cronString) {
        // The trim means whitespace-only input such as "  " is rejected here as well, before it
        // reaches the parser.
        if (cronString == null || cronString.trim().isEmpty()) {
            logger.debug("Cron string is null or empty");
            return -1;
        }

        // The parser check runs first, so a malformed expression yields -1 without any call to the
        // scheduler.
        if (!this.isValid(cronString)) {
            logger.debug("Parsing CRON expression {} failed.", cronString);
            return -1;
        }


        try {
            Date result = this.schedulerService.calculateNextRunTime(
                    Schedule.forCronExpression(cronString));
            // A null result has no time to convert, so it is reported as -1 like the other
            // failures.
            if (result != null) {
                logger.debug("Calculating next run successful");

                // Callers must treat -1 as a sentinel, since a real result is a millisecond
                // timestamp.
                return result.getTime();
            } else {
                logger.debug("Error getting next run for expression {}", cronString);

                return -1;
            }
        } catch (SchedulerServiceException e) {
            // Logged at warn, unlike the debug-level input failures, because the expression had
            // already passed validation.
            logger.warn("Error getting next scheduled sync", e);

            return -1;
        }
    }
}
