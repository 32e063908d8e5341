// Stand-in for Atlassian's SAL UrlMode: which form of the base URL is asked for.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE,
    CANONICAL,
    RELATIVE,
    RELATIVE_CANONICAL
}
