// Stand-in for Atlassian Crowd's embedded Directory: a user directory configured in the host.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {

    Long getId();

    String getName();

    DirectoryType getType();

    Map<String, String> getAttributes();

    String getValue(String key);

    Set<OperationType> getAllowedOperations();

    boolean isActive();
}
