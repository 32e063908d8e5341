package de.priritor.atlascompat.api;

import java.util.Map;

/**
 * The parts of Jira Service Management that the plugin uses.
 */
public interface JiraServiceDeskApi {

    /** The customer portals: id to name */
    Map<Integer, String> getPortalIdsAndNames();
}
