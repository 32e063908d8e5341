/*
 * Connects the SAML SSO cluster notifications to Jira's cluster messaging. Outgoing messages go to
 * other nodes on one fixed channel. Incoming messages on that channel are passed to the listeners
 * managed by the base class.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRAClusterNotificator extends AbstractClusterNotificator
		implements ClusterMessageConsumer {

	public static final String MESSAGE_CHANNEL = "SamlSsoChannel";

	/**
	 * Field initialisers run before the constructor body, so this is already assigned when
	 * registerListener is called.
	 */
	private final ClusterMessagingService clusterMessagingService = ComponentAccessor
			.getComponent(ClusterMessagingService.class);

	public static final Logger logger = LoggerFactory
			.getLogger(JIRAClusterNotificator.class);

	public JIRAClusterNotificator() {
		// Registering here means each new instance receives messages from the moment it is built.
		clusterMessagingService.registerListener(MESSAGE_CHANNEL, this);
		logger.debug("Initialized JIRAClusterNotificator");
	}

	/**
	 * Implements ClusterMessageConsumer
	 */
	@Override
	public void receive(String channel, String message, String senderId) {
		logger.debug("Received message " + message + " from " + senderId
				+ " over channel " + channel);
		// Messages on any other channel are dropped without notifying listeners.
		if (channel.equals(MESSAGE_CHANNEL)) {
			super.notifiyListeners(message);
		}
	}

	@Override
	public void send(String message) {
		logger.debug("Sending message {}", message);
		clusterMessagingService.sendRemote(MESSAGE_CHANNEL, message);
	}

}
