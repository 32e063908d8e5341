package de.priritor.usersync.api;

import java.util.Map;

/**
 * A connector's configuration and state, for the support zip.
 */
public class ConnectorSupportInformation {

    public String name;
    public String uniqueId;
    public Map<String, Object> configuration;
}
