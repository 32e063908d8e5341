// Stand-in for Atlassian Bitbucket's TopicListener.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

public interface TopicListener<T extends Serializable> {

    void onMessage(MessageEvent<T> event);
}
