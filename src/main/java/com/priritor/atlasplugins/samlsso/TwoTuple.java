/*
 * Holds a public, mutable pair of comparable values and orders pairs by v1 first, then by v2, with
 * null sorting before any non-null value in either position. The JSON property annotations on the
 * constructor let Jackson build an instance from an object with v1 and v2 keys.
 */
package com.priritor.atlasplugins.samlsso;

import org.codehaus.jackson.annotate.JsonProperty;

public class TwoTuple<V1 extends Comparable,V2 extends Comparable> implements Comparable<TwoTuple> {

    public V1 v1;
    public V2 v2;

    public TwoTuple(@JsonProperty("v1") V1 v1,@JsonProperty("v2") V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public TwoTuple(TwoTuple<V1,V2> other) {
        v1 = other.v1;
        v2 = other.v2;
    }

    /**
     * Returns a negative, zero or positive result. For example, (null, "b") against ("a", "a")
     * gives -1 because v1 decides before v2 is looked at, and ("a", null) against ("a", "x") also
     * gives -1, this time at the v2 step.
     */
    @Override
    public int compareTo(TwoTuple other) {
        int nameResult;
        if ( v1 == null ) {
            if ( other.v1 == null ) {
                nameResult = 0;
            } else {
                nameResult = -1;
            }
        } else {
            // Compare by v1 first
            nameResult = other.v1 == null ? 1 : v1.compareTo(other.v1);
        }

        if (nameResult == 0) {

            // Then compare by v2
            if ( v2 != null ) {

                if (other.v2 != null) {
                    return v2.compareTo(other.v2);
                } else {
                    return 1;
                }

            } else {
                // This v2 is null
                if (other.v2 == null) {
                    return 0;
                } else {
                    return -1;
                }

            }

        }

        return nameResult;
    }

    @Override
    public String toString() {
        return (v1 == null ? "" : v1.toString()) + " : " + (v2 == null ? "" : v2.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TwoTuple)) return false;

        TwoTuple<?, ?> that = (TwoTuple<?, ?>) o;

        if (v1 != null ? !v1.equals(that.v1) : that.v1 != null) return false;
        return v2 != null ? v2.equals(that.v2) : that.v2 == null;

    }

    @Override
    public int hashCode() {
        int result = v1 != null ? v1.hashCode() : 0;
        result = 31 * result + (v1 != null ? v1.hashCode() : 0);
        return result;
    }
}
