// Stand-in for Jira's ClusterMessagingService on a single node: there is no other node, so a message sent to the
// cluster reaches no one (as in Jira, the sending node does not receive its own message).
package host.jira;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HostClusterMessagingService implements ClusterMessagingService {

    private static final Logger log = LoggerFactory.getLogger(HostClusterMessagingService.class);

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        log.debug("{} listens on channel {} of a single-node cluster", consumer.getClass().getName(), channel);
    }

    @Override
    public void unregisterListener(ClusterMessageConsumer consumer) {
        log.debug("{} stopped listening", consumer.getClass().getName());
    }

    @Override
    public void sendRemote(String channel, String message) {
        log.debug("Message {} on channel {}: no other cluster node to deliver it to", message, channel);
    }
}
