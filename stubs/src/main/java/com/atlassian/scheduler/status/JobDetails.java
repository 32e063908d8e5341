// Stand-in for Atlassian's atlassian-scheduler JobDetails: a job the scheduler holds.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

public interface JobDetails {

    JobId getJobId();
}
