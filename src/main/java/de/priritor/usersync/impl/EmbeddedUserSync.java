package de.priritor.usersync.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.LabelValue;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.frontend.UserSyncFrontendService;

import org.springframework.stereotype.Component;

/**
 * User Sync as embedded in this plugin, which carries no connectors: the connector list is empty, so is its part of
 * the configuration UI and of the support zip, and a synchronization names a connector that does not exist.
 */
@Component
public class EmbeddedUserSync implements UserSyncService, UserSyncFrontendService, SupportInformationGenerator {

    private static final String NONE_CONNECTOR_UID = "None";

    private volatile boolean initialized;

    @Override
    public boolean isUserSyncInitialized() {
        return initialized;
    }

    @Override
    public void initUserSync() {
        initialized = true;
    }

    @Override
    public String getConnectorUIDforLegacyId(int legacyId) {
        return NONE_CONNECTOR_UID;
    }

    @Override
    public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds() {
        return Collections.emptyList();
    }

    @Override
    public SyncSingleUserResult syncSingleUser(String lookupValue, MapStructuredData attributes, Map<String, Set<String>> attributesToOverride,
            String connectorUid, boolean dryRun) throws ConnectorNotFoundException {
        throw new ConnectorNotFoundException("No User Sync connector with id " + connectorUid);
    }

    @Override
    public Map<String, Object> getConnectorDescriptions() {
        return Collections.emptyMap();
    }

    @Override
    public void addUserSyncFrontendState(Map<String, Object> frontendState) {
        frontendState.put("usersync", Collections.singletonMap("connectors", Collections.emptyList()));
    }

    /** None: without connectors there are no connector forms */
    @Override
    public DynamicFragmentProvider getDynamicFrontendProvider() {
        return null;
    }

    @Override
    public ValidationResult validateFrontendStateFragment(String json, String uiPath, String frontendStatePath) {
        return new ValidationResult("No User Sync connector form at " + frontendStatePath, null);
    }

    @Override
    public List<ConnectorSupportInformation> generate(boolean sanitize) {
        return Collections.emptyList();
    }
}
