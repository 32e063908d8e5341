package de.priritor.usersync.frontend;

import java.io.IOException;
import java.util.Map;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;

/**
 * The User Sync part of the configuration UI.
 */
public interface UserSyncFrontendService {

    Map<String, Object> getConnectorDescriptions();

    void addUserSyncFrontendState(Map<String, Object> frontendState);

    DynamicFragmentProvider getDynamicFrontendProvider();

    ValidationResult validateFrontendStateFragment(String json, String uiPath, String frontendStatePath) throws IOException;
}
