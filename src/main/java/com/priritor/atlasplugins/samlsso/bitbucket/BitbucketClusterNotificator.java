/*
 * Relays plain string messages between Bitbucket cluster nodes over the "SamlSsoChannel" topic.
 * The constructor looks up the topic and subscribes this instance, so construction alone makes it
 * a listener. send publishes to the topic, and onMessage hands messages from other nodes to the
 * listeners kept by AbstractClusterNotificator.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitbucketClusterNotificator extends AbstractClusterNotificator implements TopicListener<String> {

	public static final String TOPIC = "SamlSsoChannel";
	/**
	 * The settings fix the payload type to String and ask the topic service to dedupe pending
	 * messages, so identical queued messages may be delivered only once.
	 */
	public static final TopicSettings<String> TOPIC_SETTINGS = TopicSettings.builder(String.class)
			.dedupePendingMessages(true).build();

	private final TopicService topicService;

	private final Topic<String> topic;

	private final String myNodeId;

	public static final Logger logger = LoggerFactory.getLogger(BitbucketClusterNotificator.class);

	@Inject
	public BitbucketClusterNotificator(@BitbucketImport TopicService topicService, @BitbucketImport ClusterService clusterService) {

		logger.debug("our cluster id is {} ", clusterService.getNodeId());
		this.myNodeId = clusterService.getNodeId();
		this.topicService = topicService;
		this.topic = topicService.getTopic(TOPIC, TOPIC_SETTINGS);
		this.topic.subscribe(this);
	}

	@Override
	public void send(String message) {
		logger.debug("Sending message {}", message);
		this.topic.publish(message);
	}

	@Override
	public void onMessage(@Nonnull MessageEvent<String> messageEvent) {

		// A message whose source is this node is dropped here, so only the other nodes forward it
		// to their listeners.
		if (!messageEvent.getSource().isLocal()) {
			logger.debug("Node ID " + myNodeId + " Received message " + messageEvent.getMessage() + " from "
					+ messageEvent.getSource() + " over channel " + messageEvent.getTopic());
			// The topic name is checked as well, so that only SamlSsoChannel messages reach the
			// listeners.
			if (messageEvent.getTopic().equals(TOPIC)) {
				super.notifiyListeners(messageEvent.getMessage());
			}
		} else {
			logger.debug("Ignoring message {} from local node", messageEvent.getMessage());
		}
	}
}
