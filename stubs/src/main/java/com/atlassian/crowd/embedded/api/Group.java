// Stand-in for Atlassian Crowd's embedded Group.
package com.atlassian.crowd.embedded.api;

public interface Group {

    String getName();
}
