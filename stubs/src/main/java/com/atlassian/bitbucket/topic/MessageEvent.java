// Stand-in for Atlassian Bitbucket's MessageEvent: a message received on a topic.
package com.atlassian.bitbucket.topic;

import com.atlassian.bitbucket.cluster.ClusterNode;

import java.io.Serializable;

public interface MessageEvent<T extends Serializable> {

    ClusterNode getSource();

    String getTopic();

    T getMessage();
}
