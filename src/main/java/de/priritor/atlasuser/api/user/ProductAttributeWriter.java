package de.priritor.atlasuser.api.user;

import java.util.List;
import java.util.Map;

/**
 * Writes the data a host product keeps of a user beside its user directory: the attributes whose key starts with the
 * writer's prefix (e.g. "JIRA.PROP."), handed on by the {@link AtlasUserAdapter} on the product's host.
 */
public interface ProductAttributeWriter {

    /** The start of the keys this writer takes. */
    String getPrefix();

    /**
     * Writes the user's attributes that start with the prefix (keys as given); true if anything changed. What could not
     * be written is added to the messages.
     */
    boolean write(String userName, Map<String, List<String>> attributes, List<String> messages);
}
