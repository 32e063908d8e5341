// Stand-in for Atlassian Crowd's SearchRestriction: the condition of an entity search.
package com.atlassian.crowd.search.query.entity.restriction;

public interface SearchRestriction {
}
