// Stand-in for Atlassian Bitbucket's PageRequest.
package com.atlassian.bitbucket.util;

public interface PageRequest {

    int getStart();

    int getLimit();
}
