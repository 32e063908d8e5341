// Stand-in for Atlassian Crowd's embedded Group.
package com.atlassian.crowd.embedded.api;

public interface Group extends Comparable<Group> {

    String getName();
}
