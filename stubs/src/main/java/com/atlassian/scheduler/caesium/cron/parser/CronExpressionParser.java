// Stand-in for Atlassian's caesium CronExpressionParser: Quartz-style cron expressions (seconds, minutes, hours,
// day of month, month, day of week with 1 = Sunday, optional year), read through Spring's CronExpression.
package com.atlassian.scheduler.caesium.cron.parser;

import org.springframework.scheduling.support.CronExpression;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CronExpressionParser {

    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2099;
    private static final Pattern DAY_NUMBER = Pattern.compile("(?<![#/\\d])(\\d+)");
    private static final Pattern YEAR_PART = Pattern.compile("(\\*|\\?|(\\d{4})(?:-(\\d{4}))?)(?:/(\\d+))?");

    private CronExpressionParser() {
    }

    public static boolean isValid(String cronExpression) {
        try {
            parse(cronExpression);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The first time after {@code after} at which the expression fires, or null if it fires no more.
     *
     * @throws IllegalArgumentException if the expression is not valid
     */
    public static Date nextRunTime(String cronExpression, Date after) {
        CronExpression cron = parse(cronExpression);
        String[] fields = cronExpression.trim().split("\\s+");
        String years = fields.length == 7 ? fields[6] : "*";
        ZonedDateTime time = after.toInstant().atZone(ZoneId.systemDefault());
        while ((time = cron.next(time)) != null && time.getYear() <= MAX_YEAR) {
            if (yearMatches(years, time.getYear())) {
                return Date.from(time.toInstant());
            }
            time = ZonedDateTime.of(time.getYear(), 12, 31, 23, 59, 59, 0, time.getZone());
        }
        return null;
    }

    private static CronExpression parse(String cronExpression) {
        if (cronExpression == null) {
            throw new IllegalArgumentException("No cron expression");
        }
        String[] fields = cronExpression.trim().split("\\s+");
        if (fields.length != 6 && fields.length != 7) {
            throw new IllegalArgumentException("A cron expression has 6 or 7 fields: " + cronExpression);
        }
        if (fields.length == 7) {
            yearMatches(fields[6], MIN_YEAR);
        }
        String dayOfWeek = fields[5].equals("L") ? "SAT" : fields[5];
        Matcher matcher = DAY_NUMBER.matcher(dayOfWeek);
        StringBuilder springDayOfWeek = new StringBuilder();
        while (matcher.find()) {
            int day = Integer.parseInt(matcher.group(1));
            if (day < 1 || day > 7) {
                throw new IllegalArgumentException("Day of week out of 1-7: " + cronExpression);
            }
            matcher.appendReplacement(springDayOfWeek, String.valueOf(day - 1));
        }
        matcher.appendTail(springDayOfWeek);
        return CronExpression.parse(String.join(" ", fields[0], fields[1], fields[2], fields[3], fields[4], springDayOfWeek));
    }

    private static boolean yearMatches(String years, int year) {
        boolean matches = false;
        for (String part : years.split(",", -1)) {
            Matcher matcher = YEAR_PART.matcher(part);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid year field: " + years);
            }
            int from = matcher.group(2) == null ? MIN_YEAR : Integer.parseInt(matcher.group(2));
            int step = matcher.group(4) == null ? 1 : Integer.parseInt(matcher.group(4));
            int until = matcher.group(3) != null ? Integer.parseInt(matcher.group(3))
                    : matcher.group(2) == null || matcher.group(4) != null ? MAX_YEAR : from;
            if (from < MIN_YEAR || until > MAX_YEAR || from > until || step < 1) {
                throw new IllegalArgumentException("Invalid year field: " + years);
            }
            matches |= year >= from && year <= until && (year - from) % step == 0;
        }
        return matches;
    }
}
