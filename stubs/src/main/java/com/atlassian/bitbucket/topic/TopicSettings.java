// Stand-in for Atlassian Bitbucket's TopicSettings: the message type of a topic.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

public final class TopicSettings<T extends Serializable> {

    private final Class<T> messageType;

    private TopicSettings(Class<T> messageType) {
        this.messageType = messageType;
    }

    public static <T extends Serializable> Builder<T> builder(Class<T> messageType) {
        return new Builder<>(messageType);
    }

    public Class<T> getMessageType() {
        return messageType;
    }

    public static final class Builder<T extends Serializable> {

        private final Class<T> messageType;

        private Builder(Class<T> messageType) {
            this.messageType = messageType;
        }

        /** Messages are delivered as they are published, so none is ever pending. */
        public Builder<T> dedupePendingMessages(boolean value) {
            return this;
        }

        public TopicSettings<T> build() {
            return new TopicSettings<>(messageType);
        }
    }
}
