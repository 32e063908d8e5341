// Stand-in for Atlassian Confluence's ClusterEventWrapper: a ClusterEvent that arrived from another node of the
// cluster, published on this node wrapped in this event.
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ClusterEventWrapper extends ConfluenceEvent {

    private static final long serialVersionUID = 1L;

    private final ClusterEvent event;

    public ClusterEventWrapper(Object source, ClusterEvent event) {
        super(source);
        this.event = event;
    }

    public ClusterEvent getEvent() {
        return event;
    }
}
