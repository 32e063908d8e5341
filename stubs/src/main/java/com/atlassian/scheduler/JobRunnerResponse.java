// Stand-in for Atlassian's atlassian-scheduler JobRunnerResponse: the outcome of a job run.
package com.atlassian.scheduler;

public final class JobRunnerResponse {

    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse();

    private JobRunnerResponse() {
    }

    public static JobRunnerResponse success() {
        return SUCCESS;
    }
}
