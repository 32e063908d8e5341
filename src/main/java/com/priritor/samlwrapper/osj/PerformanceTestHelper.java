package com.priritor.samlwrapper.osj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks points of the login flow for performance tests (trace level).
 */
public final class PerformanceTestHelper {

    private static final Logger logger = LoggerFactory.getLogger(PerformanceTestHelper.class);

    private PerformanceTestHelper() {
    }

    public static void log(String message) {
        logger.trace("{} {}", System.nanoTime(), message);
    }
}
