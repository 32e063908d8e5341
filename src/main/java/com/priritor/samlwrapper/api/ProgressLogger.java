package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces the steps of a login to its own logger (debug level), with the tracker id.
 */
public final class ProgressLogger {

    private static final Logger logger = LoggerFactory.getLogger(ProgressLogger.class);

    private ProgressLogger() {
    }

    public static void log(String message) {
        log(message, (String) null);
    }

    public static void log(String message, SAMLAuthenticationTracker tracker) {
        log(message, tracker == null ? null : tracker.getTrackerId());
    }

    public static void log(String message, String trackerId) {
        logger.debug("{}: {}", trackerId, message);
    }
}
