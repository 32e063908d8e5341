// Stand-in host's Bitbucket cluster (for Atlassian Bitbucket's ClusterService and TopicService): one node whose
// topics deliver each published message to the topic's subscribers, marked as coming from the local node.
package host.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import org.springframework.stereotype.Component;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class HostBitbucketCluster implements ClusterService, TopicService {

    private static final ClusterNode LOCAL_NODE = () -> true;

    private final String nodeId = UUID.randomUUID().toString();
    private final Map<String, LocalTopic<?>> topics = new ConcurrentHashMap<>();

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> Topic<T> getTopic(String name, TopicSettings<T> settings) {
        LocalTopic<?> topic = topics.computeIfAbsent(name, n -> new LocalTopic<>(n, settings.getMessageType()));
        if (topic.messageType != settings.getMessageType()) {
            throw new IllegalArgumentException("Topic " + name + " carries " + topic.messageType.getName());
        }
        return (Topic<T>) topic;
    }

    private static final class LocalTopic<T extends Serializable> implements Topic<T> {

        private final String name;
        private final Class<T> messageType;
        private final Map<String, TopicListener<T>> listeners = new ConcurrentHashMap<>();

        private LocalTopic(String name, Class<T> messageType) {
            this.name = name;
            this.messageType = messageType;
        }

        @Override
        public String subscribe(TopicListener<T> listener) {
            String id = UUID.randomUUID().toString();
            listeners.put(id, listener);
            return id;
        }

        @Override
        public void publish(T message) {
            MessageEvent<T> event = new MessageEvent<>() {
                @Override
                public ClusterNode getSource() {
                    return LOCAL_NODE;
                }

                @Override
                public String getTopic() {
                    return name;
                }

                @Override
                public T getMessage() {
                    return message;
                }
            };
            listeners.values().forEach(listener -> listener.onMessage(event));
        }
    }
}
