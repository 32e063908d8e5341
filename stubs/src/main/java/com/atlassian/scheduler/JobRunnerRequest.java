// Stand-in for Atlassian's atlassian-scheduler JobRunnerRequest: what the scheduler hands a job runner for one run.
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
