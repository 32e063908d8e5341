// Stand-in for atlassian-user's Entity: a named user or group.
package com.atlassian.user;

public interface Entity {

    String getName();
}
