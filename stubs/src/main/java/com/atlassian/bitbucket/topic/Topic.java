// Stand-in for Atlassian Bitbucket's Topic: a cluster-wide message channel.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

public interface Topic<T extends Serializable> {

    String subscribe(TopicListener<T> listener);

    void publish(T message);
}
