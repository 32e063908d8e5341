package com.priritor.atlasplugins.samlsso.cluster;

/**
 * Sends notifications to the plugin on the other nodes of a cluster.
 */
public interface ClusterNotificator {

    void register(ClusterNotificationListener listener);

    void remove(ClusterNotificationListener listener);

    void send(String message);
}
