package de.priritor.usersync.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;

/**
 * User Sync: keeps users up to date from external services through connectors.
 */
public interface UserSyncService {

    boolean isUserSyncInitialized();

    void initUserSync();

    /** The unique id of the connector that had the numeric id in older versions, or "None" */
    String getConnectorUIDforLegacyId(int legacyId);

    List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

    /** Looks the user up in the connector by the value and creates or updates it in the host. */
    SyncSingleUserResult syncSingleUser(String lookupValue, MapStructuredData attributes, Map<String, Set<String>> attributesToOverride,
            String connectorUid, boolean dryRun)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException, ConnectorFactoryNotAvailableException;
}
