// Stand-in for Atlassian Crowd's MatchMode.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES
}
