/*
 * Relays plugin messages between cluster nodes over the Confluence event system. The constructor
 * registers this object with the EventPublisher so both listener methods are called. send
 * publishes a SAMLSsoPluginEvent. A copy arriving inside a ClusterEventWrapper is unwrapped and
 * passed to the inherited notifiyListeners, while the bare local event is only logged.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent("clusterNotificator")
public class ConfluenceClusterNotificator
  extends AbstractClusterNotificator {
  private static final Logger logger = LoggerFactory.getLogger(ConfluenceClusterNotificator.class);

  private final EventPublisher eventPublisher;

  @Inject
  public ConfluenceClusterNotificator(@ConfluenceImport EventPublisher eventPublisher) {
    this.eventPublisher = eventPublisher;
    // Without this registration neither @EventListener method is ever called, so messages from
    // other nodes would never reach notifiyListeners.
    this.eventPublisher.register(this);
  }

  @Override
  public void send(String message) {
    SAMLSsoPluginEvent event = new SAMLSsoPluginEvent(this, message);
    eventPublisher.publish(event);
  }

  @EventListener
  public void handleRemoteEvent(ClusterEventWrapper wrapper) {
    // Every wrapped cluster event arrives here, not only this plugin's, so the payload type is
    // checked before the cast.
    if (wrapper.getEvent() instanceof SAMLSsoPluginEvent) {
      String message = ((SAMLSsoPluginEvent) wrapper.getEvent())
          .getMessage();
      logger.debug("Received SAMLSsoPluginEvent with message {}", message);
      notifiyListeners(message);
    } else {
      logger.debug("Received an Event which is not a SAMLSsoPluginEvent, ignoring it");
    }
  }

  @EventListener
  public void handleLocalEvent(SAMLSsoPluginEvent event) {
    logger.debug("Received local event with message {}, and ignoring it.", event.getMessage());
  }
}
