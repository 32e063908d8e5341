// Stand-in for Atlassian Crowd's DirectoryType.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL, CONNECTOR, DELEGATING, CROWD
}
