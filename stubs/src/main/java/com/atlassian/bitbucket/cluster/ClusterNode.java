// Stand-in for Atlassian Bitbucket's ClusterNode.
package com.atlassian.bitbucket.cluster;

public interface ClusterNode {

    boolean isLocal();
}
