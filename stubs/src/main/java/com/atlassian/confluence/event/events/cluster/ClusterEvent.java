// Stand-in for Atlassian Confluence's ClusterEvent: marks an event that Confluence also sends to the other nodes of
// its cluster.
package com.atlassian.confluence.event.events.cluster;

public interface ClusterEvent {
}
