// Stand-in for Atlassian's atlassian-scheduler RunMode: where in a cluster a job runs.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
