package com.priritor.atlasplugins.samlsso.cluster;

import jakarta.annotation.Nonnull;

public interface ClusterNotificationListener {

    void receiveClusterNotification(@Nonnull String message);
}
