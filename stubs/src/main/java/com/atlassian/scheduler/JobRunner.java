// Stand-in for Atlassian's atlassian-scheduler JobRunner: the work a scheduled job does.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
