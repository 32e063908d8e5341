// Stand-in for Atlassian's Jira ClusterMessagingService: messages between the nodes of a Jira cluster.
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(ClusterMessageConsumer consumer);

    void sendRemote(String channel, String message);
}
