package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A plugin's back end of the configuration UI: loads, validates and saves its configuration and decides who may do
 * so and when WebSudo is needed.
 */
public interface ConfigurationService<C extends Configuration> {

    String getPluginFamily();

    Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, String uiPath);

    boolean isWebSudoRequired(PrivilegeChecker.AccessMode accessMode, HttpServletRequest request, UserProfile userProfile, String uiPath);

    FrontendDTO<C> getFrontendDTO(HttpServletRequest request, UserProfile userProfile, String uiPath) throws ConfigurationLoadFailedException;

    C getConfiguration(HttpServletRequest request, UserProfile userProfile, String uiPath);

    ValidationResult validate(C configuration, String uiPath);

    C update(C configuration, ValidationResult validationResult, String uiPath, UserProfile userProfile) throws ConfigurationSaveFailedException;

    DynamicFragmentProvider getDynamicFragmentProvider();

    ValidationResult validateFrontendStateFragment(String json, String uiPath, String frontendStatePath) throws IOException;

    Map<String, Object> getSupportInformation(HttpServletRequest request, UserProfile userProfile, String uiPath, Map<String, Object> supportInformation, List<String> trackerIds);

    int getAnalyticsConsentLevel() throws ConfigurationLoadFailedException;

    Map<String, Object> getAnalyticsData(int consentLevel) throws ConfigurationLoadFailedException;
}
