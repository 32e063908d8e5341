// Stand-in for Atlassian's atlassian-scheduler SchedulerServiceException: a job could not be scheduled.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {

    public SchedulerServiceException(String message) {
        super(message);
    }

    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
