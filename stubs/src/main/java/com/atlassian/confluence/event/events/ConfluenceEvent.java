// Stand-in for Atlassian Confluence's ConfluenceEvent: the base class of the events Confluence publishes.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public abstract class ConfluenceEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ConfluenceEvent(Object source) {
        super(source);
    }
}
