package com.priritor.samlwrapper.api.tracker;

import org.slf4j.Logger;

public final class TrackerUtil {

    private TrackerUtil() {
    }

    /**
     * Logs the message ({} placeholders, a trailing Throwable is logged with its stack trace) at the slf4j level
     * matching the tracker level.
     */
    public static void log(String message, SAMLAuthenticationTracker.Level level, Logger logger, Object... args) {
        switch (level) {
            case DEBUG -> logger.debug(message, args);
            case INFO -> logger.info(message, args);
            case WARNING -> logger.warn(message, args);
            default -> logger.error(message, args);
        }
    }
}
