package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.priritor.samlwrapper.api.tracker.MessageWithTimestamp;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * this class is needed to encode a List of MessageWithTimestamp to json and decode it again
 *
 */
@JsonAutoDetect
public class MessageWithTimestampWrapper
{
	/**
	 * Public so Jackson reads and writes it directly. The constructor starts it as an empty list,
	 * not null.
	 */
	public List<MessageWithTimestamp> messagesWithTimestamps;

	public MessageWithTimestampWrapper ()
	{
		messagesWithTimestamps = new ArrayList<MessageWithTimestamp>();
	}

}
