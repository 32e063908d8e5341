/*
 * Cluster notificator that discards outgoing messages. send only logs at trace level and never
 * calls notifiyListeners, so registered listeners receive nothing through it. The constructor logs
 * a warning, so each instance created shows up in the logs.
 */
package com.priritor.atlasplugins.samlsso.cluster;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FecruComponent("noOpClusterNotificator")
@BambooComponent("noOpClusterNotificator")
public class NoOpClusterNotificator extends AbstractClusterNotificator {

    private static final Logger logger = LoggerFactory.getLogger(NoOpClusterNotificator.class);

    public NoOpClusterNotificator() {
        logger.warn("This is the NoOpClusterNotificator. This implementation does nothing.");
    }

    @Override
    public void send(String clusterNotification) {
        logger.trace("This is the NoOpClusterNotificator. Nothing is done here");
    }


}
