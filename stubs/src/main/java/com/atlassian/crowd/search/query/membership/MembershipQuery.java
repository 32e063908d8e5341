// Stand-in for Atlassian Crowd's MembershipQuery: a search for the groups an entity is in, or for a group's members.
package com.atlassian.crowd.search.query.membership;

public class MembershipQuery<T> {

    private final Class<T> returnType;
    private final boolean findChildren;
    private final String entityNameToMatch;
    private final int startIndex;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, boolean findChildren, String entityNameToMatch, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityNameToMatch = entityNameToMatch;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    /** true: members of the named group; false: groups the named user is in */
    public boolean isFindChildren() {
        return findChildren;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
