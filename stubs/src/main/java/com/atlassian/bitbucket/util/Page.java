// Stand-in for Atlassian Bitbucket's Page: one page of results.
package com.atlassian.bitbucket.util;

public interface Page<T> {

    boolean getIsLastPage();

    Iterable<T> getValues();

    PageRequest getNextPageRequest();
}
