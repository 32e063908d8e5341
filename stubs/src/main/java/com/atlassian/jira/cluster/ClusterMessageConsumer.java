// Stand-in for Atlassian's Jira ClusterMessageConsumer: receives messages sent to a cluster channel.
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
