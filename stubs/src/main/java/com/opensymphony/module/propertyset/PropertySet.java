// Stand-in for OpenSymphony's PropertySet: typed properties of an entity (here a user).
package com.opensymphony.module.propertyset;

public interface PropertySet {

    /** The boolean under the key; false if there is none. */
    boolean getBoolean(String key);

    void setBoolean(String key, boolean value);

    /** The string under the key; null if there is none. */
    String getString(String key);

    void setString(String key, String value);
}
