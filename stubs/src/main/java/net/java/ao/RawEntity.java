// Stand-in for ActiveObjects' RawEntity: an entity (a table row) with a primary key of type K.
package net.java.ao;

public interface RawEntity<K> {

    /** Writes the values set on this entity to its row. */
    void save();
}
