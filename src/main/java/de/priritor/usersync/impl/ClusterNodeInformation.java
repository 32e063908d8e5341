package de.priritor.usersync.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.stereotype.Component;

/**
 * The id of the cluster node this plugin runs on: its host name.
 */
@Component
public class ClusterNodeInformation {

    private final String nodeId;

    public ClusterNodeInformation() {
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "localhost";
        }
        this.nodeId = hostName;
    }

    public String getNodeId() {
        return nodeId;
    }
}
