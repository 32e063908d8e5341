// Stand-in for Atlassian Crowd's search Property: an entity property by name and type.
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<V> {

    String getPropertyName();

    Class<V> getPropertyType();
}
