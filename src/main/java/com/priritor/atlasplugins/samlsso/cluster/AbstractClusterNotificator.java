/*
 * Keeps an in-memory list of cluster notification listeners. register and remove edit the list,
 * and notifiyListeners hands one message string to each registered listener in registration order.
 * Subclasses decide how messages are sent.
 */
package com.priritor.atlasplugins.samlsso.cluster;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClusterNotificator implements ClusterNotificator {

    /**
     * Duplicates are kept, so a listener registered twice gets each message twice, and remove
     * drops only its first occurrence.
     */
    private final Collection<ClusterNotificationListener> notificationListeners = new ArrayList<>();
    private static final Logger logger = LoggerFactory.getLogger(AbstractClusterNotificator.class);

    @Override
    public void register(ClusterNotificationListener clusterNotificationListener) {
        notificationListeners.add(clusterNotificationListener);
        logger.trace("Added listener, we now have {} listeners", this.notificationListeners.size());
    }

    @Override
    public void remove(ClusterNotificationListener clusterNotificationListener) {
        this.notificationListeners.remove(clusterNotificationListener);
    }

    protected void notifiyListeners(String clusterNotification) {
        logger.trace("Sending message {} to {} listeners", clusterNotification, notificationListeners.size());
        for (ClusterNotificationListener notificationListener : notificationListeners) {
            notificationListener.receiveClusterNotification(clusterNotification);
        }
    }

}
