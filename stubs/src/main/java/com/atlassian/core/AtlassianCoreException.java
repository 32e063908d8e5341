// Stand-in for Atlassian's atlassian-core AtlassianCoreException: a checked failure of a host service.
package com.atlassian.core;

public class AtlassianCoreException extends Exception {

    public AtlassianCoreException(String message) {
        super(message);
    }
}
