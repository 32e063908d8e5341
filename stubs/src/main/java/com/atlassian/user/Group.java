// Stand-in for atlassian-user's Group (Confluence, Bamboo).
package com.atlassian.user;

public interface Group extends Entity {
}
