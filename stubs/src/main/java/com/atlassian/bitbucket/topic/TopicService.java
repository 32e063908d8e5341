// Stand-in for Atlassian Bitbucket's TopicService.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

public interface TopicService {

    <T extends Serializable> Topic<T> getTopic(String name, TopicSettings<T> settings);
}
