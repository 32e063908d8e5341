// Stand-in for Atlassian's fugue Unit: the one value of a call that returns nothing else.
package com.atlassian.fugue;

public enum Unit {
    VALUE
}
