// Stand-in for Atlassian Bitbucket's ClusterService.
package com.atlassian.bitbucket.cluster;

public interface ClusterService {

    String getNodeId();
}
