// Stand-in for Atlassian Crowd's embedded UserWithAttributes: a user with its attributes.
package com.atlassian.crowd.embedded.api;

public interface UserWithAttributes extends User {

    /** First value of the attribute, or null. */
    String getValue(String key);

    /** All values of the attribute (empty if none). */
    java.util.Set<String> getValues(String key);

    java.util.Set<String> getKeys();
}
