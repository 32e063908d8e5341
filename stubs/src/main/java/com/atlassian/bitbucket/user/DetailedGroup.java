// Stand-in for Atlassian Bitbucket's DetailedGroup.
package com.atlassian.bitbucket.user;

public interface DetailedGroup {

    String getName();
}
