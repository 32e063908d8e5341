// Stand-in for Atlassian Crowd's UserQuery: a search for users.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

public class UserQuery<T> extends EntityQuery<T> {

    public UserQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        super(returnType, searchRestriction, startIndex, maxResults);
    }
}
