package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

/**
 * A cluster notification of the plugin, sent by Confluence to its other nodes.
 */
public class SAMLSsoPluginEvent extends ConfluenceEvent implements ClusterEvent {

  private static final long serialVersionUID = 1L;

  private final String message;

  public SAMLSsoPluginEvent(Object source, String message) {
    super(source);
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
