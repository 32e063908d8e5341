/*
 * Bridges the plugin's cluster notification layer to Jira's ClusterMessagingService on one fixed
 * channel. Construction registers the bean as a listener, send broadcasts a message to the other
 * nodes, receive hands incoming messages on that channel to the listeners kept by
 * AbstractClusterNotificator, and destroy unregisters when Spring disposes the bean.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@JiraComponent("clusterNotificator")
public class JiraClusterNotificator extends AbstractClusterNotificator implements ClusterMessageConsumer, DisposableBean {
    private static final String MESSAGE_CHANNEL = "SamlSsoChannel";
    /**
     * Looked up during field initialization, which runs before the constructor body, so the
     * service is already set when the constructor registers this listener.
     */
    private final ClusterMessagingService clusterMessagingService = ComponentAccessor.getComponent(ClusterMessagingService.class);

    public static final Logger logger = LoggerFactory.getLogger(JiraClusterNotificator.class);

    public JiraClusterNotificator() {
        clusterMessagingService.registerListener(MESSAGE_CHANNEL, this);
        logger.debug("Initialized JiraClusterNotificator");
    }

    @Override
    public void receive(String channel, String message, String senderId) {
        logger.debug("Received message {} from {} over channel {}", message, senderId, channel);
        // Keeps messages from any other channel away from the plugin's listeners.
        if (channel.equals(MESSAGE_CHANNEL)) {
            super.notifiyListeners(message);
        }
    }

    @Override
    public void send(String message) {
        logger.debug("Sending message {}", message);
        clusterMessagingService.sendRemote(MESSAGE_CHANNEL, message);
    }

    @Override
    public void destroy() {
        logger.debug("Unregistering from ClusterMessagingService");
        clusterMessagingService.unregisterListener(this);
    }
}
